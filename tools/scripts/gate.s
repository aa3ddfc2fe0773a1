# Trigger tile (12,7) on map 2: the full-story purchase prompt (op 61, product 0).
# The result variable is named by string 113 ("购买成功"); unpaid, the hero is sent back.
buy 0
if 购买成功 == 1 else unpaid
msg "全部剧情已开启，前方的路通往山洞深处。" 0
pos "云飞" 216 120 0
end
unpaid:
msg "没有购买全部剧情，暂时无法继续前进。" 0
pos "云飞" 184 120 0
end
