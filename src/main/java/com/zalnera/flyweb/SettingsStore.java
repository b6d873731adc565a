/*
 * Keeps application data in one RMS record store, opened or created by name. It encodes records
 * with DataOutputStream and decodes them with DataInputStream. The same class serves several
 * record layouts: a settings record held in the public fields, saved entries, summaries, and a
 * single text or byte record. Each reader assumes every record in the store has its own layout.
 * Most methods swallow RMS and I/O errors and report them through null, -1 or 0 results.
 */
package com.zalnera.flyweb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 一个类用来处理保存设置相关操作
 */
public class SettingsStore {

	/**
	 * A value of -1 means no settings record is known. load sets it from the store, and save keeps
	 * the id of the record it adds.
	 */
	public int recordId = -1;
	/**
	 * These defaults hold until load reads a record.
	 */
	public int cachePages = 1;
	public boolean showImages = true;
	public boolean useSmallFont = true;
	public boolean useProxy = true;
	
	private RecordStore store;
	
	public SettingsStore(String storeName) {
		
		// The store is opened here, and every other method works on it.
		openStore(storeName);
	}
	
	// 打开或者建立 保存设置信息的记录保存器
	private void openStore(String storeName) {
		
		try {
			
			// The true argument creates the store when it does not exist yet.
			store = RecordStore.openRecordStore(storeName, true);
		}
		catch (RecordStoreException ex) {
			
			try {
				
				store.closeRecordStore();
			}
			catch (RecordStoreNotOpenException notOpenEx) {}
			catch (RecordStoreException recordEx) {}
		}
	}	

	/**
	 * Reads the first record an enumeration yields into the fields and deletes all the others, so
	 * a store holding records 3, 5 and 8 in that enumeration order keeps only 3. Without a
	 * comparator the enumeration order is left to the platform.
	 */
	public void load() throws javax.microedition.rms.RecordStoreNotOpenException, javax.microedition.rms.InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException, IOException {
		
		byte[] recordData = new byte[100];

		// Reset first, so an empty store leaves -1 and the next save adds a record instead of
		// overwriting one.
		recordId = -1;

		RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

		// 只保留第一条记录，其余的删除
		for (int i=1; i <= enumeration.numRecords(); i++) {

			int r = enumeration.nextRecordId();
			recordData = store.getRecord(r);

			ByteArrayInputStream bais = new ByteArrayInputStream(recordData);				

			DataInputStream dis = new DataInputStream(bais);
			bais.close();
			dis.close();

			// Layout is an int cachePages followed by the booleans showImages, useSmallFont and
			// useProxy (7 bytes). It must match save.
			if (i == 1) {
				// The first record becomes the settings record that save will overwrite.
				recordId = r;
				cachePages = dis.readInt();
				showImages = dis.readBoolean();
				useSmallFont = dis.readBoolean();
				useProxy = dis.readBoolean();
			}
			else
				store.deleteRecord(r);
		}
	}
	//保存设置信息
	public void save() throws IOException, InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException {

		// Writes the same 7-byte layout that load reads.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			dos.writeInt(cachePages);
			dos.writeBoolean(showImages);
			dos.writeBoolean(useSmallFont);
			dos.writeBoolean(useProxy);
	        dos.flush();
			byte[] newRecordData = baos.toByteArray();

			// With a known id the record is overwritten. Otherwise a new record is added and its
			// id kept, so calling load before save keeps the store to one settings record.
			if (recordId != -1)
				store.setRecord(recordId, newRecordData, 0, newRecordData.length);
			else
				recordId = store.addRecord(newRecordData, 0, newRecordData.length);	        
		}
		catch (IOException ex) {}
	}

	/**
	 * Returns 0 when the store is not open.
	 */
	public int getRecordCount() {
		
		int count = 0;
		
		try {
			
			count = store.getNumRecords();
		}
		catch (RecordStoreNotOpenException ex) {}
		
		return count;
	}
	
	/**
	 * Layout is title, url and folder as UTF, then an int source, matching loadEntries. An id
	 * of -1 adds a record, but the new id is not returned. Returns 0 when written and -1 when
	 * encoding fails.
	 */
	public int saveEntry(int recordId, String title, String url, String folder, int source) throws IOException, InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException {
		
		int code = -1;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			dos.writeUTF(title);
			dos.writeUTF(url);
			dos.writeUTF(folder);
			dos.writeInt(source);
			// Flush the output stream
	        dos.flush();			
			// Get the byte array
			byte[] newRecordData = baos.toByteArray();			
			if (recordId != -1)
				store.setRecord(recordId, newRecordData, 0, newRecordData.length);	        
			else
				store.addRecord(newRecordData, 0, newRecordData.length);
			
			code = 0;
		}
		catch (IOException ex) {}
		
		return code;
	}
	
	/**
	 * Returns null when the store is not open or holds no records. A record that fails to read
	 * leaves its slot null. The result is ordered by ascending record id.
	 */
	public MailEntry[] loadEntries() {
		
		MailEntry[] entries = null;		
		byte[] recordData = new byte[200];	
		RecordEnumeration enumeration = null;
		
		try {
			
			enumeration = store.enumerateRecords(null, null, false);
		}
		catch (RecordStoreNotOpenException ex) {
			return entries;
		}		
			
		if (enumeration.numRecords() > 0)
			entries = new MailEntry[enumeration.numRecords()];
		
		for (int i=1; i <= enumeration.numRecords(); i++) {
			
			int r = 0;

			try {
			
				r = enumeration.nextRecordId();
				recordData = store.getRecord(r);

				ByteArrayInputStream bais = new ByteArrayInputStream(recordData);				
				DataInputStream dis = new DataInputStream(bais);

				// Slot i-1 is used because i counts from 1.
				entries[i-1] = new MailEntry();
				entries[i-1].title = dis.readUTF();
				entries[i-1].url = dis.readUTF();
				entries[i-1].folder = dis.readUTF();
				entries[i-1].source = dis.readInt();
				entries[i-1].recordId = r;
				
				dis.close();
				bais.close();
			}
			catch (InvalidRecordIDException ex) {}
			catch (RecordStoreNotOpenException ex) {}
			catch (RecordStoreException ex) {}
			catch (IOException ex) {}
		}
		
		return sortEntries(entries);
	}
	
	/**
	 * Exchange sort by ascending recordId. Each pass i swaps in any later entry with a lower id,
	 * so ids 5, 2, 9 become 2, 5, 9 after the first pass.
	 */
	private MailEntry[] sortEntries(MailEntry[] entries) {
		
		if (entries != null) {
			
			for (int i = 0; i < entries.length; i++) {
				
				for (int j = i + 1; (entries.length - j) > 0; j++) {
					
					if (entries[i].recordId > entries[j].recordId) {
						
						MailEntry temp = entries[i];
						entries[i] = entries[j];		
						entries[j] = temp;				
					}
				}
			}
		}
		
		return entries;
	}
	
	/**
	 * Returns 1 once the record is deleted and 0 on any RMS error, such as an unknown id.
	 */
	public int deleteEntry(int id) {
		
		int result = 0;
		try {
			// Delete the specified record from the record store
			store.deleteRecord(id);
			
			result = 1;
		}
		catch (InvalidRecordIDException ex) {}
		catch (RecordStoreNotOpenException ex) {}
		catch (RecordStoreException ex) {}
		
		return result;
	}
	//保存文本信息
	public void saveText(String text) {
		
		ByteArrayOutputStream baos;
		DataOutputStream dos;
		
		try {
			// Create the output streams
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);	
			// writeUTF throws when the encoded text exceeds 65535 bytes, and then nothing is
			// stored.
			dos.writeUTF(text);
			// Flush the output stream
	        dos.flush();	
			// Get the byte array
			byte[] recordData = baos.toByteArray();	
			
			try {
			
				// Writes over record id 1. When that id does not exist, the record that readText
				// reads is written over, or a new record is added to an empty store.
				store.setRecord(1, recordData, 0, recordData.length);
			}
			catch (InvalidRecordIDException ex) {
				
				writeFirstRecord(recordData);
			}			
		}
		catch (IOException ex) {}
		catch (RecordStoreNotOpenException ex) {}
		catch (RecordStoreException ex) {}
	}
	
	/**
	 * Errors from closing are ignored.
	 */
	public void closeStore() {		
		try {
			
			store.closeRecordStore();
		}
		catch (RecordStoreNotOpenException ex) {}
		catch (RecordStoreException ex) {}
	}
	
	// 加载摘要
	public Attributes[] loadSummaries() {
		
		// Layout is name, value and url as UTF, then int order and int category, matching
		// saveSummary. The result is sorted by order.
		Attributes[] summaries = null;		
		byte[] recordData = new byte[200];	
		RecordEnumeration enumeration = null;
		
		try {
			
			enumeration = store.enumerateRecords(null, null, false);
		}
		catch (RecordStoreNotOpenException ex) {
			return summaries;
		}		
			
		// The array stays null for an empty store, and a slot stays null when its record fails to
		// read.
		if (enumeration.numRecords() > 0)
			summaries = new Attributes[enumeration.numRecords()];
		
		for (int i=1; i <= enumeration.numRecords(); i++) {
			
			int r = 0;

			try {
			
				r = enumeration.nextRecordId();
				recordData = store.getRecord(r);

				ByteArrayInputStream bais = new ByteArrayInputStream(recordData);				
				DataInputStream dis = new DataInputStream(bais);

				summaries[i-1] = new Attributes();
				summaries[i-1].name = dis.readUTF();
				summaries[i-1].value = dis.readUTF();
				summaries[i-1].url = dis.readUTF();
				summaries[i-1].order = dis.readInt();
				summaries[i-1].category = dis.readInt();
				// The record id is kept for clearSummaries to delete by.
				summaries[i-1].recordId = r;			
				
				dis.close();
				bais.close();
			}
			catch (InvalidRecordIDException ex) {}
			catch (RecordStoreNotOpenException ex) {}
			catch (RecordStoreException ex) {}
			catch (IOException ex) {}
		}

		return sortSummaries(summaries);
	}
	// 按第三个字段查找记录号，找不到返回-1
	public int findRecordId(String name) {	
		
		byte[] recordData = new byte[200];	
		RecordEnumeration enumeration = null;
		
		try {
			
			enumeration = store.enumerateRecords(null, null, false);
		}
		catch (RecordStoreNotOpenException ex) {}		
			
		for (int i=1; i <= enumeration.numRecords(); i++) {
			
			int r = 0;

			try {
			
				r = enumeration.nextRecordId();
				recordData = store.getRecord(r);

				String itemName;
				ByteArrayInputStream bais = new ByteArrayInputStream(recordData);				
				DataInputStream dis = new DataInputStream(bais);

				// Skips the first two UTF fields and compares name with the third, which in the
				// summary layout is url. Records that fail to read are passed over, and the first
				// match wins.
				dis.readUTF();
				dis.readUTF();
				itemName = dis.readUTF();
				
				dis.close();
				bais.close();
				
				if (name.equals(itemName))
					return r;
			}
			catch (InvalidRecordIDException ex) {}
			catch (RecordStoreNotOpenException ex) {}
			catch (RecordStoreException ex) {}
			catch (IOException ex) {}
		}
		
		return -1;
	}
	/**
	 * An id of -1 adds a record. Returns 0 when written and -1 when encoding fails. A new record's
	 * id is not returned, but findRecordId can find it by url.
	 */
	public int saveSummary(int id, String name, String value, String url, int order, int category) throws IOException, InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException {
		
		int code = -1;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		try {
			dos.writeUTF(name);
			dos.writeUTF(value);
			dos.writeUTF(url);
			dos.writeInt(order);
			dos.writeInt(category);
			// Flush the output stream
	        dos.flush();			
			// Get the byte array
			byte[] newRecordData = baos.toByteArray();			
			if (id != -1)
				store.setRecord(id, newRecordData, 0, newRecordData.length);	        
			else
				store.addRecord(newRecordData, 0, newRecordData.length);
			
			code = 0;
		}
		catch (IOException ex) {}
		
		return code;
	}
	/**
	 * Loads the summaries only to collect their record ids, then deletes each one. A failed delete
	 * is skipped and the rest go on.
	 */
	public void clearSummaries() {
		
		Attributes[] summaries = loadSummaries();
	
		if (summaries != null) {
			
			for (int i = 0; i < summaries.length; i++) {
				
				try {
					// Delete the specified record from the record store
					store.deleteRecord(summaries[i].recordId);
				}
				catch (InvalidRecordIDException ex) {}
				catch (RecordStoreNotOpenException ex) {}
				catch (RecordStoreException ex) {}
			}
		}
	}
	/**
	 * Exchange sort by ascending order. Equal orders may swap.
	 */
	private Attributes[] sortSummaries(Attributes[] summaries) {
		
		if (summaries != null) {
			
			for (int i = 0; i < summaries.length; i++) {
				
				for (int j = i + 1; (summaries.length - j) > 0; j++) {
					
					if (summaries[i].order > summaries[j].order) {
						
						Attributes temp = summaries[i];
						summaries[i] = summaries[j];		
						summaries[j] = temp;				
					}
				}
			}
		}
		
		return summaries;
	}

	/**
	 * Deletes every record the enumeration yields, and a failure on one record does not stop the
	 * others.
	 */
	public void clearAll() {

        RecordEnumeration renum = null;
        try {
            renum = store.enumerateRecords(null, null, false);

            for (int i = 0; i < renum.numRecords(); i++) {
                try {
                    store.deleteRecord(renum.nextRecordId());
                } catch (javax.microedition.rms.InvalidRecordIDException ex) {}
                catch (javax.microedition.rms.RecordStoreNotOpenException ex) {}
                catch (javax.microedition.rms.RecordStoreException ex) {}
            }
        } catch (javax.microedition.rms.RecordStoreNotOpenException ex) {
        }
    }

	/**
	 * RMS record ids start at 1, so the -1 that findRecordId returns for no match skips the
	 * delete.
	 */
	public void deleteByKey(String key) {
		
		int recordId = findRecordId(key);
		if (recordId > 0)
			deleteRecord(recordId);		
	}

	/**
	 * Any RMS error is ignored.
	 */
	public void deleteRecord(int id) {

	    try {
	        store.deleteRecord(id);
	    } catch (javax.microedition.rms.InvalidRecordIDException ex) {}
	    catch (javax.microedition.rms.RecordStoreNotOpenException ex) {}
	    catch (javax.microedition.rms.RecordStoreException ex) {}
	}

	/**
	 * Uses the same single-record scheme as saveText, but stores raw bytes with no length prefix,
	 * which readBytes returns whole.
	 */
	public void saveBytes(byte[] recordData) {

        try {
			
            try {
				
                store.setRecord(1, recordData, 0, recordData.length);
            }
            catch (InvalidRecordIDException ex) {
				
                writeFirstRecord(recordData);
            }
        }
        catch (javax.microedition.rms.RecordStoreNotOpenException ex) {         }
        catch (javax.microedition.rms.RecordStoreException ex) {         }
    }

	// Writes over the first record that an enumeration yields, which readText and readBytes read,
	// or adds one when the store is empty.
	private void writeFirstRecord(byte[] recordData) throws RecordStoreException {
		
		RecordEnumeration renum = store.enumerateRecords(null, null, false);
		if (renum.hasNextElement())
			store.setRecord(renum.nextRecordId(), recordData, 0, recordData.length);
		else
			store.addRecord(recordData, 0, recordData.length);
	}

	/**
	 * Same effect as saveText.
	 */
	public void storeText(String text) {
        saveText(text);
    }

	/**
	 * Decodes the first enumerated record as one UTF string. It returns null when the store is
	 * empty, because nextRecordId then throws InvalidRecordIDException, or on any read error.
	 */
	public String readText() {
		
		String text = null;
		
		try {

            RecordEnumeration renum = store.enumerateRecords(null, null, false);
			text = new DataInputStream(new ByteArrayInputStream(store.getRecord(renum.nextRecordId()))).readUTF();
		}
		catch (InvalidRecordIDException ex) {}
		catch (RecordStoreNotOpenException ex) {}
		catch (RecordStoreException ex) {}
		catch (IOException ex) {}  
		return text;
    }

	/**
	 * Returns the first enumerated record, or null when the store is empty or a read fails.
	 */
	public byte[] readBytes() {
		
        byte[] recordData = null;

        try {

            RecordEnumeration renum = store.enumerateRecords(null, null, false);
            recordData = store.getRecord(renum.nextRecordId());
        }
        catch (InvalidRecordIDException ex) {}
        catch (RecordStoreNotOpenException ex) {}
        catch (RecordStoreException ex) {}

        return recordData;
    }
}
