package javax.microedition.rms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import cyraria.arpg.sword.HostRunner;

@RunWith(HostRunner.class)
public class RecordStoreTest {
	@Test
	public void aSavedRecordIsReadAgainByANewStore() {
		Display.a_4 = Robolectric.buildActivity(Display.class).get();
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
}
