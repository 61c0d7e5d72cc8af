/*
 * Stores one voice message's audio as a file on external storage and reads it back. The
 * constructor picks a send or receive directory by direction. The message id set through SetMsgID
 * names the file. SaveVoiceData and GetVoiceData both build the path from that directory and the
 * id, so the id must be set before either is called and kept unchanged between them.
 */
package com.qualelor.starera91;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;

public class VoiceMsg implements Serializable {

	/**
	 * True selects the sendvoices directory and false selects recvvoices.
	 */
	private boolean 	msgType = true; //0收，1发
	private String MSG_SAVE_PATH = "";//消息的保存路径
	private String msgID;//消息的id
	private String speaker;//消息的说话人
	
	public VoiceMsg (boolean bType) {
		msgType = bType;
		if (bType) {
			MSG_SAVE_PATH = "/sdcard/taldelor/sendvoices/";
		}
		else {
			MSG_SAVE_PATH = "/sdcard/taldelor/recvvoices/"; 
		}
	}
	
	public boolean GetMsgType() {
		return msgType;
	}
	
	public String GetSavePath() {
		return MSG_SAVE_PATH;
	}
	
	public String GetMsgID() {
		return msgID;
	}
	
	public void SetMsgID(String strID) {
		msgID = strID;
	}
	
	public String GetSpeaker() {
		return speaker;
	}
	
	public void SetSpeaker(String strSpeaker) {
		speaker = strSpeaker;
	}
	
	//保存声音到本地文件
	public boolean SaveVoiceData(byte[] bytVoiceData) {
		//保存声音
		if (bytVoiceData.length <= 0) {
			System.out.print("msg data's length is 0 !");
			// Empty audio counts as success, but no file is written, so a later GetVoiceData
			// returns null.
			return true;
		}
		
		boolean isSucc = true;
		// If SetMsgID was never called, string concatenation appends the text "null" as the file
		// name.
		File voiceFile = new File(MSG_SAVE_PATH+GetMsgID());
		if (voiceFile.exists()) {
			//删除同名文件
			voiceFile.delete();
		}
		//创建文件
		if (!(voiceFile.getParentFile().exists())) {
			if(!(voiceFile.getParentFile().mkdirs())) {
				return false;
			}
		}
		try {
		  // createNewFile returns false if the earlier delete did not remove the old file, and the
		  // save then reports failure.
		  if (voiceFile.createNewFile()) {
			try (FileOutputStream fout = new FileOutputStream(voiceFile)) {
				BufferedOutputStream bufferOutStream = new BufferedOutputStream(fout);
				bufferOutStream.write(bytVoiceData);
				// Closing the buffered stream flushes its buffer into fout before
				// try-with-resources closes fout.
				bufferOutStream.close();
			}
		  }
		  else {
			  isSucc = false;
		   }
		}catch (Exception e) {
		   isSucc = false;
		}
		
		return isSucc;
	}
	
	//加载本地文件，获取音频数据
	public byte[] GetVoiceData() {
		byte[] bytRetData = null;
		File voiceFile = new File(MSG_SAVE_PATH + GetMsgID());
		if (voiceFile.exists()) {
			//加载声音
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			try (FileInputStream fin = new FileInputStream(voiceFile)) {
				int nRead = 0;
				// The file is copied in 1024-byte chunks until read returns -1.
				byte[] bytData = new byte[1024];
				while (true) {
					nRead = fin.read(bytData);
					if (nRead == -1) {
						break;
					}
					outStream.write(bytData, 0, nRead);	
				}
				fin.close();
				outStream.close();
			} catch (Exception ex) {
				// A read error returns null, the same result as a missing file, so callers cannot
				// tell the two apart.
				return null;
			}
			
			bytRetData = outStream.toByteArray(); 
		}	
		return bytRetData;
	}
}
