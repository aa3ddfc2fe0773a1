# Map-change tile (1,7) on map 2 -> map 1, beside its exit.
include leave.inc
include map1.inc
pos "云飞" 440 168 0
face "云飞" 2
scene 1
end
