/*
 * Holds one actor definition: body-part animations, a collision area, stats, drop entries and a
 * list of ActorScript states, which loadRole reads from a file under "/role/". The readers must
 * run in file order: parts, then area, then stats (which also carry the shield animation and
 * drops), then states, then tagged config values. getNpcTemplate builds light templates from
 * "/npc.dat", which is read once and cached in a static Hashtable. update drives a Monster through
 * the states, advancing a running state step by step, or else starting the first state whose
 * evaluate accepts the Monster.
 */
package com.game.ui;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class Role {
   int speed;
   int jump;
   int defense;
   int maxHp;
   short templateId;
   public Animation head;
   public Animation hand;
   public Animation torso;
   public Animation leg;
   public Animation weapon;
   public Animation shield;
   public int areaX;
   public int areaY;
   public int areaWidth;
   public int areaHeight;
   public int level;
   public int rank;
   public int money;
   public int gold;
   public int atkRange;
   public short[] drops;
   public int moveSpeed;
   public int dodge;
   public boolean solid;
   public boolean flipped;
   public boolean blocked;
   public boolean dead;
   public boolean hidden;
   ActorScript[] states;
   int startIndex;
   public boolean enabled = true;
   /** The role file under "/role/" that an NPC template names. */
   public String roleFile;
   /** Set on NPC templates: the NPC keeps to its place (see Monster.fixed). */
   public boolean fixed;
   /** The animation resource that all parts of the role name, counted once for the role. */
   public Frames resource;
   // NPC template name -> { roleFile, fixed }, read once from "/npc.dat"
   private static Hashtable npcTable;

   /**
    * Each entry is a short tag followed by a short value; a tag other than 0 to 4 reads no value.
    */
   private void readConfig(DataInputStream dis) throws IOException {
      short count = dis.readShort();

      for(int i = 0; i < count; ++i) {
         short tag = dis.readShort();
         switch(tag) {
         case 0:
            this.startIndex = dis.readShort();
            break;
         case 1:
            this.speed = dis.readShort();
            break;
         case 2:
            this.defense = dis.readShort();
            break;
         case 3:
            this.jump = dis.readShort();
            break;
         case 4:
            this.maxHp = dis.readShort();
         }
      }

   }

   private void readStates(DataInputStream dis) throws IOException {
      short count = dis.readShort();
      this.states = new ActorScript[count];

      for(int i = 0; i < count; ++i) {
         ActorScript data = new ActorScript();
         data.load(dis);
         this.states[i] = data;
      }

   }

   /**
    * Reads the part animations in file order: head, hand, torso, leg, weapon. A null from
    * Animation.read leaves that part absent. The ids set below are the ones getPart switches on.
    */
   private void readParts(DataInputStream dis) throws IOException {
      this.head = Animation.read(dis);
      this.hand = Animation.read(dis);
      this.torso = Animation.read(dis);
      this.leg = Animation.read(dis);
      this.weapon = Animation.read(dis);
      if(this.head != null) {
         this.head.id = 1;
      }

      if(this.torso != null) {
         this.torso.id = 4;
      }

      if(this.leg != null) {
         this.leg.id = 5;
      }

      if(this.hand != null) {
         this.hand.id = 2;
      }

      if(this.weapon != null) {
         this.weapon.id = 7;
      }

   }

   private void readArea(DataInputStream dis) throws IOException {
      this.areaX = dis.readShort();
      this.areaY = dis.readShort();
      this.areaWidth = dis.readShort();
      this.areaHeight = dis.readShort();
   }

   /**
    * rank and atkRange are read as unsigned bytes (0 to 255), while moveSpeed and dodge are signed
    * bytes.
    */
   private void readStats(DataInputStream dis) throws IOException {
      this.level = dis.readShort();
      this.rank = dis.read();
      this.money = dis.readShort();
      this.atkRange = dis.read();
      this.gold = dis.readShort();
      this.moveSpeed = dis.readByte();
      this.dodge = dis.readByte();
      this.flipped = dis.readBoolean();
      this.solid = dis.readBoolean();
      this.blocked = dis.readBoolean();
      this.enabled = dis.readBoolean();
      this.dead = dis.readBoolean();
      this.hidden = dis.readBoolean();
      this.shield = Animation.read(dis);
      if(this.shield != null) {
         this.shield.id = 3;
      }

      // Drops are stored as triples of shorts: a stored count of 2 reads 6 shorts.
      int count = dis.readShort() * 3;
      this.drops = new short[count];

      for(int i = 0; i < count; ++i) {
         this.drops[i] = dis.readShort();
      }

   }

   /**
    * Maps the part ids set in readParts and readStats back to their animations; 6 and any other
    * unlisted id give null.
    */
   public Animation getPart(int i) {
      Animation a;
      switch(i) {
      case 1:
         a = this.head;
         break;
      case 2:
         a = this.hand;
         break;
      case 3:
         a = this.shield;
         break;
      case 4:
         a = this.torso;
         break;
      case 5:
         a = this.leg;
         break;
      case 7:
         a = this.weapon;
         break;
      default:
         a = null;
      }

      return a;
   }

   public void update(Monster npc) {
      this.stepState(npc);
   }

   /**
    * The leading short and UTF string are read and discarded. The frames resource is retained
    * through the head part's framesId. Any exception ends loading quietly, and whatever was read
    * before it stays set.
    */
   void loadRole(String name) {
      try {
         GameState.prepare();
         InputStream in = DrawUtil.openStream("/role/" + name);
         DataInputStream dis = new DataInputStream(in);
         dis.readShort();
         dis.readUTF();
         this.readParts(dis);
         this.readArea(dis);
         this.readStats(dis);
         this.readStates(dis);
         this.readConfig(dis);
         this.resource = Registry.getInstance().retain(this.head.framesId);
         dis.close();
      } catch (Exception e) {
      }

   }

   /**
    * A new template for the NPC template name, carrying its role file and fixed flag; the role
    * itself is loaded by Monster.loadRole. Null for an unknown name.
    */
   public static Role getNpcTemplate(String name) {
      // The table is filled only on the first call. If reading fails part way, the entries read so
      // far remain and the file is not read again.
      if(npcTable == null) {
         npcTable = new Hashtable();
         try {
            DataInputStream dis = DrawUtil.openStream("/npc.dat");
            short count = dis.readShort();
            for(int i = 0; i < count; ++i) {
               String key = dis.readUTF();
               Object[] entry = new Object[]{dis.readUTF(), new Boolean(dis.readBoolean())};
               npcTable.put(key, entry);
            }
            dis.close();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      // Each entry holds the role file name and then the fixed flag.
      Object[] entry = (Object[])npcTable.get(name);
      if(entry == null) {
         return null;
      }
      Role role = new Role();
      // A role file name that is not a decimal number within short range makes parseShort throw.
      role.roleFile = (String)entry[0];
      // the role files are named by the template's id, which Monster.save writes
      role.templateId = Short.parseShort(role.roleFile);
      role.fixed = ((Boolean)entry[1]).booleanValue();
      return role;
   }

   /**
    * Does nothing when no states were loaded. State order is priority order: the first eligible
    * state whose evaluate passes is started.
    */
   private void stepState(Monster npc) {
      if(this.states != null) {
         // Continue the running state until its steps are exhausted.
         if(npc.stateRunning) {
            if(!this.states[npc.stateIndex].isReady(npc)) {
               this.states[npc.stateIndex].update(npc);
               return;
            }

            // Once a step reports ready, the next step of the same state runs, and the running
            // state ends after its last entry in actionTypes.
            this.states[npc.stateIndex].enter(npc);
            // statusType is reset to -1 whenever a step completes.
            npc.statusType = -1;
            ++npc.stateStep;
            if(npc.stateStep < this.states[npc.stateIndex].actionTypes.length) {
               this.states[npc.stateIndex].execute(npc);
               return;
            }

            npc.stateRunning = false;
         }

         // Reached when no state was running or the running one has just finished, so a new state
         // can start in the same call.
         int count = this.states.length;

         for(int i = 0; i < count; ++i) {
            // A watched state is skipped only when solid is set or templateId is 62.
            if(!this.solid && this.templateId != 62 || !ActorScript.checkWatched(npc, i)) {
               // Cleared before each evaluate, so a nonzero value afterwards was set while
               // evaluating or executing this state.
               ActorScript.lastValue = 0;
               if(this.states[i].evaluate(npc)) {
                  npc.stateRunning = true;
                  npc.stateIndex = i;
                  npc.stateStep = 0;
                  npc.lastTick = GameCanvas.frameCount;
                  this.states[i].execute(npc);
                  if(ActorScript.lastValue != 0) {
                     // The watch entry records the frames since Game.screen.startFrame together
                     // with lastValue.
                     ActorScript.setWatched(npc, i, (int)(GameCanvas.frameCount - Game.screen.startFrame), ActorScript.lastValue);
                  }

                  return;
               }
            }
         }
      }

   }
}
