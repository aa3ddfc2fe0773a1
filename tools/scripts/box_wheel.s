# 宝箱2: the wheel, one turn (arg 1); the prize goes into the bag.
rewards 232 72 18 18
chest 1 1
openchest 0
set 开过宝箱 1
set 宝箱2开 1
remove "宝箱2"
quests
end
