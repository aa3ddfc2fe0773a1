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
    public int b;
    private HashMap d=new HashMap();
    private String c;

    public RecordStore(String name) {
        super();
        this.c=name;
        c();
    }

    public static RecordStore openRecordStore(String name,boolean create){
        return new RecordStore(name);
    }

    // reads the store from the app's files, where d() writes it; a store never written is empty
    private void c(){
        DataInputStream in = null;
        try{
            in = new DataInputStream(Display.current.openFileInput(c));
                b = in.readInt();
                for (int i = 0; i < b; i++){
                    int n=in.readInt();
                    byte[] b = new byte[in.readShort()];
                    in.readFully(b);
                    d.put(new Integer(n), b);
                }
                in.close();
                in=null;
        }catch (FileNotFoundException ex) {
        }catch (Exception ex) {
            ex.printStackTrace();
            // a store that cannot be read whole is taken as empty
            d.clear();
            b = 0;
        }finally {
            try { if (in != null) in.close(); } catch (IOException ex) { }
        }
    }

    // writes the store to a new file, which replaces the old one only once it is written whole
    private void d() throws IOException {
        FileOutputStream fileOut = null;
        try{
            fileOut = Display.current.openFileOutput(c + ".new", Context.MODE_PRIVATE);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(d.size());
            Iterator it = d.keySet().iterator();
            while(it.hasNext()){
                Integer n=(Integer)it.next();
                byte[] b=(byte[])d.get(n);
                dos.writeInt(n);
                dos.writeShort(b.length);
                dos.write(b, 0, b.length);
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
        if (!Display.current.getFileStreamPath(c + ".new").renameTo(Display.current.getFileStreamPath(c))) {
            throw new IOException("cannot replace " + c);
        }
    }

    public int getNumRecords() {
        return b;
    }

    // the new record gets the next id, 1 for the first, which is returned
    public int addRecord(byte[] data, int off, int len) {
        b++;
        d.put(new Integer(b), data);
        return b;
    }

    public RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator, boolean b) {
        return new RecordEnumeration(d.keySet());
    }

    public void setRecord(int id, byte[] data, int off, int len) {
        d.put(new Integer(id), data);
    }

    public byte[] getRecord(int id) {
        return (byte[]) d.get(new Integer(id));
    }

    public void closeRecordStore() throws IOException {
        d();
    }

}
