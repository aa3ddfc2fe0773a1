# Talking to the quest giver 村长.
if 见过村长 == 0 else later
msg "村长：山妖常来村里捣乱，还请你出手相助。" 0
msg "村长：村北的宝箱、村中的商人、东边的山洞，你都可以去看看。" 0
quest 2
quest 3
quest 4
quest 5
gain 1 17 3 1
gain 1 122 1 1
# set after the gifts: the hero may drink the potions at once (a mission tick) while the artifact's lesson holds
# the talk, and quest 1's reward dialog must not start under the lesson; a later talk does not start the quests again
set 见过村长 1
# quest 1 is done at this mission tick; its reward dialog comes after the script's own messages
quests
end
later:
choice "村长" "村长选择" "打听消息" "聚灵珠" "告辞"
if 村长选择 == 0 else orb
msg "村长：学会御剑飞天之后，就能飞过村中的河了。" 0
jump bye
orb:
if 村长选择 == 1 else bye
# the purchase prompt of product 10 (op 61); the store's order sets 购买成功 (string 113) only when paid
msg "村长：村里祖传的聚灵珠，只传给有缘之人。" 0
buy 10
if 购买成功 == 1 else unpaid
if 得到聚灵珠 == 0 else bye
gain 1 120 1 1
set 得到聚灵珠 1
jump bye
unpaid:
msg "村长：没有购买聚灵珠，宝物暂时不能给你。" 0
bye:
quests
end
