package com.game.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The three save slots behind the title screen's continue and the menu's save and load. Slot n is
 * record 1 of the record store "save"+n: two UTF lines that describe the save (shown in the slot
 * lists), then the saved game.
 */
public class SaveStore {
	public static final int SLOTS = 3;

	/** Two lines per slot; a null first line marks an empty slot. */
	public char[][] readDescs() {
		char[][] descs = new char[SLOTS << 1][];
		for (int slot = 0; slot < SLOTS; slot++) {
			DataInputStream in = this.open(slot);
			if (in != null) {
				try {
					descs[slot << 1] = in.readUTF().toCharArray();
					descs[(slot << 1) + 1] = in.readUTF().toCharArray();
				} catch (Exception ex) {
					ex.printStackTrace();
					descs[slot << 1] = null;
				}
			}
		}
		return descs;
	}

	/** True when any slot holds a save. */
	public boolean hasSave() {
		for (int slot = 0; slot < SLOTS; slot++) {
			if (this.read(slot) != null) {
				return true;
			}
		}
		return false;
	}

	/** The link the title screen's link page opens when a save exists: the MIDlet's info URL. */
	public String getUrl() {
		return Game.midlet.getAppProperty("MIDlet-Info-URL");
	}

	/**
	 * Writes the slot: its two description lines, then data (the saved game), and updates
	 * Game.saveDescs.
	 */
	public void save(int slot, char[] line1, char[] line2, byte[] data) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(new String(line1));
		out.writeUTF(new String(line2));
		out.write(data);
		out.close();
		byte[] record = bytes.toByteArray();
		RecordStore store = RecordStore.openRecordStore("save" + slot, true);
		if (store.getNumRecords() == 0) {
			store.addRecord(record, 0, record.length);
		} else {
			store.setRecord(1, record, 0, record.length);
		}
		store.closeRecordStore();
		Game.saveDescs[slot << 1] = line1;
		Game.saveDescs[(slot << 1) + 1] = line2;
	}

	/** The saved game of the slot, after its description lines; null for an empty slot. */
	public DataInputStream load(int slot) throws Exception {
		DataInputStream in = this.open(slot);
		if (in != null) {
			in.readUTF();
			in.readUTF();
		}
		return in;
	}

	private DataInputStream open(int slot) {
		byte[] record = this.read(slot);
		return record == null ? null : new DataInputStream(new ByteArrayInputStream(record));
	}

	private byte[] read(int slot) {
		try {
			RecordStore store = RecordStore.openRecordStore("save" + slot, true);
			return store.getNumRecords() == 0 ? null : store.getRecord(1);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
