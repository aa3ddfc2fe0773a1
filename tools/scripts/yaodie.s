# Runs when a 山妖 dies: counts the kill under the monster's name.
add "山妖" 1
quests
end
