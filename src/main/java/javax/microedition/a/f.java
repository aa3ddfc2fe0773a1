package javax.microedition.a;

import android.content.Context;

import com.game.ui.Game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;

public class f {

    public int b;
    final String a = "/data/data/argtgame.arpg.xlqnlh/files/";
    private HashMap d=new HashMap();
    private String c;

    public f(String name) {
        super();
        this.c=name;
        c();
    }

    public static f a(String name,boolean create){
        return new f(name);
    }

    private void c(){
        try{
            File file=new File(a+c);
            if(!file.exists()){
                if(!file.getParentFile().exists()){
                    file.getParentFile().mkdirs();
                }
                file.createNewFile();
                DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
                dos.writeInt(0);
                dos.close();
            }else{
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                b = in.readInt();
                for (int i = 0; i < b; i++){
                    int n=in.readInt();
                    byte[] b = new byte[in.readShort()];
                    in.readFully(b);
                    d.put(new Integer(n), b);
                }
                in.close();
                in=null;
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void d() {
        try{
            File file=new File(a+c);
            if(file.exists()){file.delete();}
            FileOutputStream fileOut = Game.context.openFileOutput(c, Context.MODE_PRIVATE);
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
        }catch(Exception ex){

        }
    }

    public int a() {
        return b;
    }

    public int a(byte[] data, int off, int len) {
        // the record id only advances when the game does not ask to reuse it
        if (!Game.engine.keepRecordId) {
            b++;
        }
        d.put(new Integer(b), data);
        return 0;
    }

    public c a(e filter, a_2 comparator, boolean b) {
        return new c(d.keySet());
    }

    public void a(int id, byte[] data, int off, int len) {
        d.put(new Integer(id), data);
    }

    public byte[] a(int id) {
        return (byte[]) d.get(new Integer(id));
    }

    public void b() {
        d();
    }

}
