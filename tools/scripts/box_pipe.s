# 宝箱1: the pipe puzzle; connected (游戏通过) drops the rewards at the box.
rewards 200 72 17 17 34 -1
chest 0 0
if 游戏通过 == 1 else fail
openchest 1
set 开过宝箱 1
set 宝箱1开 1
remove "宝箱1"
quests
end
fail:
openchest 0
end
