# Talking to the quest giver 村长.
if 见过村长 == 0 else later
msg "村长：山妖常来村里捣乱，还请你出手相助。" 0
msg "村长：村北的宝箱、村中的商人、东边的山洞，你都可以去看看。" 0
quest 2
quest 3
quest 4
quest 5
# set before the gifts: the artifact opens its lesson in the bag, and a later talk must not start the quests again
set 见过村长 1
gain 1 17 3 1
gain 1 122 1 1
# quest 1 is done at this mission tick; its reward dialog comes after the script's own messages
quests
end
later:
choice "村长" "村长选择" "打听消息" "告辞"
if 村长选择 == 0 else bye
msg "村长：学会御剑飞天之后，就能飞过村中的河了。" 0
bye:
quests
end
