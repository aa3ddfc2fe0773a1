# Map-change tile (28,10) on map 1 -> map 2.
include leave.inc
include map2.inc
pos "云飞" 40 120 0
face "云飞" 3
set 到过山洞 1
quests
scene 1
end
