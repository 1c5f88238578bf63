package com.zalvavio.foundation;

import com.zalvavio.foundation.base.AbstractStreamHandler;

import java.io.IOException;

/** A NamedBlob is a class that has an associated human readable name
 * and a body of data.
 * 
 */
public class NamedBlob extends AbstractStreamHandler {
	private byte[] data=null;
	private String name;
	
	public NamedBlob() {	
		// A default blob is named "Anonymous" and carries that name's bytes as data.
		name = new String("Anonymous");
		data = name.getBytes();
	}
	
	public NamedBlob(String aName,byte[] aData) {
		name = aName;
		data = aData;
	}
	
	public String getName() {
		return name;
	}
	
	public byte[] getData() {
		return data;
	}

	/**
	 * Compares by name against another NamedBlob or a String; anything else, null included, is not
	 * equal.
	 */
	public boolean equals(Object aNameObject){
		String _name = null;
		if(aNameObject instanceof NamedBlob){
			_name = ((NamedBlob)aNameObject).getName();
		}else if (aNameObject instanceof String){
			_name = (String)aNameObject;
		}else{
			return false;
		}		
		return (this.name.compareTo(_name)== 0);
	}
	
	public void readFrom(BinaryReader aReader)
		throws IOException, ClassNotFoundException {
			// Reads name then data, the order writeTo writes them in.
			name = aReader.readString();
			data = aReader.readBytes();
	}

	public void writeTo(EncodingOutputStream aStream) throws IOException {
		aStream.writeString(name);
		aStream.writeByteArray(data);	
	}
	
	public int getSerializedSize() {
		// Name characters plus data bytes plus 4 per field, e.g. name "ab" with 10 bytes gives 20.
		return INT_WIDTH + name.length()+INT_WIDTH+data.length;
	}
}
