# 宝箱3: the flying-sword shooter's stage (arg 1: 15 enemy shots to burst; the boss 妖仙 is arg 0, box_boss); a win drops potions and money and gives the treasure.
rewards 264 72 17 -1
chest 2 1
if 游戏通过 == 1 else fail
openchest 1
gain 1 118 1 1
set 开过宝箱 1
set 宝箱3开 1
remove "宝箱3"
quests
end
fail:
openchest 0
end
