# Talking to the shop NPC 商人: buy from the list, sell from the bag.
msg "商人：客官，看看我的货物吧。" 0
shop 17 18 34 2 0 127
msg "商人：欢迎再来！" 0
# set last, so that a finished mission's reward dialog comes after the script's own messages
set 见过商人 1
quests
end
