/*
 * Frames a serialised request in a binary header and reads framed responses back from a stream. A
 * frame is the ASCII marker JBBS, one byte, a two-byte command, a four-byte body length, a
 * two-byte header-attribute length, the attributes, then the body, with all numbers big-endian.
 * encode writes command 0x00FF with a Java-serialised request as body. decode returns a
 * deserialised response only for that command, and createHR builds a fixed reply frame with
 * command CMD_GATE_HREPLY.
 */
package cn.torronix.epcms.remedy.service;

import com.hzjbbis.fas.model.FaalReadTaskDataRequest;
import com.hzjbbis.fas.model.FaalRereadTaskResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

public class BPServerProtocolBean {
	public static final short CMD_WRAP_ZJ = 0;
	public static final short CMD_GATE_HREQ = 0x0011;
	public static final short CMD_GATE_HREPLY = 0x0012;
	
    private String zdjh;
    private Integer rwh;
    private Date time;
    private boolean remedy;
    
    public String getZdjh() {
        return zdjh;
    }

    public Integer getRwh() {
        return rwh;
    }

    public Date getTime() {
        return time;
    }

    public boolean isRemedy() {
        return remedy;
    }

    public void setZdjh(String zdjh) {
        this.zdjh = zdjh;
    }

    public void setRwh(Integer rwh) {
        this.rwh = rwh;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void setRemedy(boolean remedy) {
        this.remedy = remedy;
    }
    public static byte[] encode(FaalReadTaskDataRequest request) throws Exception {
    	ByteArrayOutputStream out=new ByteArrayOutputStream();
    	ObjectOutputStream objOut=new ObjectOutputStream(out);
    	objOut.writeObject(request);
    	objOut.flush();
    	byte[] data = out.toByteArray();
    	
    	// The header is 13 bytes (4 marker, 1, 2 command, 4 length, 2 attribute length), so a
    	// 100-byte body gives a 113-byte frame.
    	ByteBuffer bb = ByteBuffer.allocate(8+5+data.length);
    	bb.put("JBBS".getBytes());
        bb.put((byte)2);
        bb.putShort((short)0x00FF);
        bb.putInt(data.length);
        bb.putShort((short)0);
        bb.put(data);
        bb.flip();
        // The backing array is exactly full, so it holds the whole frame.
        data = bb.array();
        return data;
    }
    public static FaalRereadTaskResponse decode(InputStream in) throws Exception {
    	int check=0;
    	// Scans for the marker: J resets the count and each B or S adds one, so JBBS reaches 3,
    	// while other bytes leave the count unchanged.
    	do{
    		int r=in.read();
    		if(r==-1)throw new Exception("数据流结束");
    		switch((char)r){
    			case 'J':
    				check=0;
    				break;
    			case 'B':
    			case 'S':
    				check++;
    				break;
    		}
    	}while(check!=3);
    	// Skips the single byte after the marker, which encode writes as 2.
    	in.read();
    	// 命令字 2
    	short cmd = (short)((in.read()&0xFF)<<8);
    	cmd |= (in.read()&0xFF);
    	// 体长度 4
    	int bodyLen = ((in.read()&0xFF)<<24);
    	bodyLen |= ((in.read()&0xFF)<<16);
    	bodyLen |= ((in.read()&0xFF)<<8);
    	bodyLen |= (in.read()&0xFF);
    	// 头属性长度 2
    	int headAttrLen = ((in.read()&0xFF)<<8);
    	headAttrLen |= (in.read()&0xFF);
    	// Header attributes are read and discarded, stopping early if the stream ends.
    	if(headAttrLen>0){
    		byte[] buf=new byte[headAttrLen];
    		int read_len=0;
    		while(read_len<headAttrLen){
    			int r=in.read(buf, read_len, headAttrLen-read_len);
    			if(r==-1)break;
    			read_len+=r;
    		}
    	}
    	if(cmd==0x00FF){
    		// The body is read as one serialised object straight from the stream; bodyLen is not
    		// used on this branch.
    		ObjectInputStream oin=new ObjectInputStream(in);
    		// 只接受打点应答及其日期字段，其余类在创建前拒绝
    		oin.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
    				"com.hzjbbis.fas.model.FaalRereadTaskResponse;java.util.Date;!*"));
    		FaalRereadTaskResponse res=(FaalRereadTaskResponse)oin.readObject();
    		return res;
    	}else{
    		// For other commands the body is consumed so the stream stays aligned for the next
    		// frame, and null is returned.
    		byte[] buf=new byte[bodyLen];
    		int read_len=0;
    		while(read_len<bodyLen){
    			int r=in.read(buf, read_len, bodyLen-read_len);
    			if(r==-1)break;
    			read_len+=r;
    		}
    	}
		return null;
        
    }

    /**
     * Cached frame shared by every createHR caller, so callers must not write into it.
     */
    private static byte[] hr;

    /**
     * Builds the reply once: a header with body length 4 and no attributes, then the four body
     * bytes below.
     */
    public static byte[] createHR(){
    	if(hr==null){
	    	ByteBuffer bb = ByteBuffer.allocate(8+5+4);
	    	bb.put("JBBS".getBytes());
	        bb.put((byte)2);
	        bb.putShort(CMD_GATE_HREPLY);
	        bb.putInt(4);
	        bb.putShort((short)0);
	        bb.put((byte)0);
	        bb.put((byte)0);
	
	        bb.put((byte)1);
	        bb.put((byte)0xf4);
	        bb.flip();
	        hr = bb.array();
    	}
        return hr;
    }
    /**
     * Encodes an empty request and passes the bytes to decode, printing any exception.
     */
    public static void main(String[] args){
    	FaalReadTaskDataRequest req=new FaalReadTaskDataRequest();
    	try {
			ByteArrayInputStream in=new ByteArrayInputStream(encode(req));
			decode(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
