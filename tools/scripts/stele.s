# The trigger tile (10,10) on map 1: a stele; the hero is set down beside it.
msg "石碑上刻着：青云村。往东是山洞，村北有宝箱。" 0
pos "云飞" 168 184 0
end
