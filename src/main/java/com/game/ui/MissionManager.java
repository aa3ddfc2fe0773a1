/*
 * Holds every quest step as a lazily created singleton. The constructor reads all step definitions
 * from a bundled resource, builds each one through the type-tag factory, and stores them in an
 * indexed list keyed by id. Afterwards tick advances the started steps. readStates and writeStates
 * save and restore their flags in list order, and the getters split the steps into main and side
 * lists.
 */
package com.game.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MissionManager {

    private static MissionManager instance;
    /**
     * Keyed by step id for getMission and also walked by position. That position order fixes the
     * save layout.
     */
    IndexedList missions;

    static {
        MissionManager.instance = null;
    }

    private MissionManager() {
        super();
        this.load();
    }

    /**
     * Maps the stored type tag to a step class: 1 kill, 2 talk, 3 collect, 4 group, 5 timer. Any
     * other tag returns null and sets no type.
     */
    public static QuestStep createMission(int type) {
        QuestStep m = null;
        switch (type) {
            case 2: {
                m = new TalkQuestStep();
                break;
            }
            case 1: {
                m = new KillMission();
                break;
            }
            case 3: {
                m = new CollectQuestStep();
                break;
            }
            case 4: {
                m = new GroupNode();
                break;
            }
            case 5: {
                m = new TimerMission();
                break;
            }
            default:
        }
        if (m != null) {
            m.type = type;
        }
        return m;
    }

    public static MissionManager getInstance() {
        // Not synchronized; the first caller triggers the file load.
        if (MissionManager.instance == null) {
            MissionManager.instance = new MissionManager();
        }
        return MissionManager.instance;
    }

    private void load() {
        try {
            DataInputStream in = DrawUtil.openStream("/m.mission");
            // The resource holds a short count, then for each step a short type tag followed by
            // that step's own data.
            int count = in.readShort();
            this.missions = new IndexedList(count);
            for (int i = 0; i < count; ++i) {
                QuestStep m = createMission(in.readShort());
                m.load(in);
                this.missions.put(m.id, m);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public QuestStep getMission(short id) {
        return (QuestStep) this.missions.get(id);
    }

    /**
     * Reads exactly what writeStates wrote, in the same list order: failed, started, done, then a
     * presence flag and, if set, the follow-up step's done flag.
     */
    public void readStates(DataInputStream in) throws IOException {
        int count = this.missions.size();
        for (int i = 0; i < count; ++i) {
            QuestStep mission = (QuestStep) this.missions.elementAt(i);
            mission.failed = in.readBoolean();
            mission.started = in.readBoolean();
            mission.done = in.readBoolean();
            if (in.readBoolean()) {
                mission.next.done = in.readBoolean();
            }
        }
    }

    public void writeStates(DataOutputStream out) throws IOException {
        int count = this.missions.size();
        for (int i = 0; i < count; ++i) {
            QuestStep mission = (QuestStep) this.missions.elementAt(i);
            out.writeBoolean(mission.failed);
            out.writeBoolean(mission.started);
            out.writeBoolean(mission.done);
            // The presence flag tells readStates whether one more boolean follows.
            out.writeBoolean(mission.next != null);
            if (mission.next != null) {
                out.writeBoolean(mission.next.done);
            }
        }
    }

    public void tick() {
        int count = this.missions.size();
        for (int i = 0; i < count; ++i) {
            QuestStep mission = (QuestStep) this.missions.elementAt(i);
            // Steps not yet started are never updated.
            if (mission.started) {
                mission.update();
            }
        }
    }

    public void resetAll() {
        int count = this.missions.size();
        for (int i = 0; i < count; ++i) {
            QuestStep mission = (QuestStep) this.missions.elementAt(i);
            // reset runs before started is cleared, so each step clears its own data first.
            mission.reset();
            mission.started = false;
        }
    }

    /**
     * Returns the map id of the first started main step in list order, or -1 when none is started.
     */
    public int findMainMapId() {
        int count = this.missions.size();
        for (int i = 0; i < count; ++i) {
            QuestStep mission = (QuestStep) this.missions.elementAt(i);
            if (mission.mainMission) {
                if (!mission.started) {
                    continue;
                }
                return mission.mapId;
            }
        }
        return -1;
    }

    public QuestStep[] getMainMissions() {
        int count = this.missions.size();
        int c = 0;
        // Two passes: the first counts main steps to size the array exactly, the second fills it
        // in list order.
        for (int i = 0; i < count; ++i) {
            c = (((QuestStep) this.missions.elementAt(i)).mainMission ? (c + 1) : c);
        }
        QuestStep[] arr = new QuestStep[c];
        count = this.missions.size();
        int index = 0;
        for (int i = 0; i < count; ++i) {
            QuestStep m = (QuestStep) this.missions.elementAt(i);
            if (m.mainMission) {
                arr[index++] = m;
            }
        }
        return arr;
    }

    // Started missions first, then finished ones, then those not yet taken.
    public QuestStep[] getSideMissions() {
        int count = this.missions.size();
        int unreceived_count = 0;
        int unfinished_count = 0;
        int unsubmitted_count = 0;
        int c = 0;
        // The three buckets are disjoint and together cover every side step: started, not started
        // but done, and neither. Their sizes therefore always add up to c.
        for (int i = 0; i < count; ++i) {
            QuestStep m = (QuestStep) this.missions.elementAt(i);
            if (m.mainMission) {
                continue;
            }
            ++c;
            if (!m.started && m.done) {
                ++unsubmitted_count;
            }
            if (m.started) {
                ++unfinished_count;
            }
            if (m.started || m.done) {
                continue;
            }
            ++unreceived_count;
        }
        // With no side steps at all the caller gets null rather than an empty array.
        if (c == 0) {
            return null;
        }
        QuestStep[] unreceived_arr = new QuestStep[unreceived_count];
        QuestStep[] unfinished_arr = new QuestStep[unfinished_count];
        QuestStep[] unsubmitted_arr = new QuestStep[unsubmitted_count];
        count = this.missions.size();
        int index1 = 0;
        int index2 = 0;
        int index3 = 0;
        for (int j = 0; j < count; ++j) {
            QuestStep m = (QuestStep) this.missions.elementAt(j);
            if (m.mainMission) {
                continue;
            }
            if (!m.started && m.done) {
                unsubmitted_arr[index3++] = m;
            }
            if (m.started) {
                unfinished_arr[index2++] = m;
            }
            if (m.started || m.done) {
                continue;
            }
            unreceived_arr[index1++] = m;
        }
        // Example: with two started, one done but not started, and three untaken steps, the result
        // holds them at positions 0-1, 2 and 3-5 in that order.
        QuestStep[] result_arr = new QuestStep[c];
        System.arraycopy(unfinished_arr, 0, result_arr, 0, unfinished_arr.length);
        System.arraycopy(unsubmitted_arr, 0, result_arr, unfinished_arr.length, unsubmitted_arr.length);
        System.arraycopy(unreceived_arr, 0, result_arr, unfinished_arr.length + unsubmitted_arr.length,
                unreceived_arr.length);
        return result_arr;
    }
}
