# 宝箱4 in the village's north-west corner: the pipe puzzle (board 0, as 宝箱1); it stays until the pipes are joined.
rewards 24 56 17 34 -1
chest 0 0
if 游戏通过 == 1 else fail
openchest 1
set 开过宝箱 1
set 宝箱4开 1
remove "宝箱4"
quests
end
fail:
openchest 0
end
