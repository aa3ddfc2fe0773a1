# 宝箱5 in the village's north-west corner: the flying-sword shooter's boss 妖仙 (arg 0); it stays until the boss falls.
rewards 56 24 20 81 -1
chest 2 0
if 游戏通过 == 1 else fail
openchest 1
set 开过宝箱 1
set 宝箱5开 1
remove "宝箱5"
quests
end
fail:
openchest 0
end
