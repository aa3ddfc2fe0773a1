package javax.microedition.rms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cyraria.arpg.sword.HostRunner;

@RunWith(HostRunner.class)
public class RecordStoreTest {
	@Test
	public void aSavedRecordIsReadAgainByANewStore() throws Exception {
		Display.current = Robolectric.buildActivity(Display.class).get();
		byte[] data = { 1, 2, 3 };
		RecordStore store = RecordStore.openRecordStore("settings", true);
		int id = store.addRecord(data, 0, data.length);
		assertEquals("addRecord gives the new record's id", 1, id);
		store.closeRecordStore();

		RecordStore again = RecordStore.openRecordStore("settings", true);
		assertEquals(1, again.getNumRecords());
		RecordEnumeration records = again.enumerateRecords(null, null, false);
		assertEquals(id, records.nextRecordId());
		assertFalse(records.hasNextElement());
		assertArrayEquals(data, again.getRecord(id));
	}

	/** A store that cannot be written (here a folder stands at its file) says so when it is closed. */
	@Test
	public void aStoreThatCannotBeWrittenFailsToClose() {
		Display.current = Robolectric.buildActivity(Display.class).get();
		Display.current.getFileStreamPath("save0").mkdirs();
		RecordStore store = RecordStore.openRecordStore("save0", true);
		byte[] data = { 1, 2, 3 };
		store.addRecord(data, 0, data.length);
		try {
			store.closeRecordStore();
			fail("the save is taken for done");
		} catch (java.io.IOException expected) {
		}
	}
}
