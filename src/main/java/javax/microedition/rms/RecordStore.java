package javax.microedition.rms;

import android.content.Context;

import javax.microedition.lcdui.Display;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class RecordStore {

    // the number of records, which is also the last record id given out
    public int numRecords;
    private HashMap records=new HashMap();
    private String name;

    public RecordStore(String name) {
        super();
        this.name=name;
        load();
    }

    public static RecordStore openRecordStore(String name,boolean create){
        return new RecordStore(name);
    }

    // reads the store from the app's files, where save() writes it; a store never written is empty
    private void load(){
        DataInputStream in = null;
        try{
            in = new DataInputStream(Display.current.openFileInput(name));
                numRecords = in.readInt();
                for (int i = 0; i < numRecords; i++){
                    int id=in.readInt();
                    byte[] data = new byte[in.readShort()];
                    in.readFully(data);
                    records.put(new Integer(id), data);
                }
                in.close();
                in=null;
        }catch (FileNotFoundException ex) {
        }catch (Exception ex) {
            ex.printStackTrace();
            // a store that cannot be read whole is taken as empty
            records.clear();
            numRecords = 0;
        }finally {
            try { if (in != null) in.close(); } catch (IOException ex) { }
        }
    }

    // writes the store to a new file, which replaces the old one only once it is written whole
    private void save() throws IOException {
        FileOutputStream fileOut = null;
        try{
            fileOut = Display.current.openFileOutput(name + ".new", Context.MODE_PRIVATE);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(records.size());
            Iterator it = records.keySet().iterator();
            while(it.hasNext()){
                Integer id=(Integer)it.next();
                byte[] data=(byte[])records.get(id);
                dos.writeInt(id);
                dos.writeShort(data.length);
                dos.write(data, 0, data.length);
            }
            fileOut.write(baos.toByteArray());
            fileOut.close();
            dos.close();
            baos.close();
            dos=null;
            fileOut=null;
            baos=null;
        }finally{
            if (fileOut != null) fileOut.close();
        }
        if (!Display.current.getFileStreamPath(name + ".new").renameTo(Display.current.getFileStreamPath(name))) {
            throw new IOException("cannot replace " + name);
        }
    }

    public int getNumRecords() {
        return numRecords;
    }

    // the new record gets the next id, 1 for the first, which is returned
    public int addRecord(byte[] data, int off, int len) {
        numRecords++;
        records.put(new Integer(numRecords), data);
        return numRecords;
    }

    public RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator, boolean keepUpdated) {
        return new RecordEnumeration(records.keySet());
    }

    public void setRecord(int id, byte[] data, int off, int len) {
        records.put(new Integer(id), data);
    }

    public byte[] getRecord(int id) {
        return (byte[]) records.get(new Integer(id));
    }

    public void closeRecordStore() throws IOException {
        save();
    }

}
