/*
 * Rebuilds whole packages from a TCP byte stream. Each decode call adds the ByteBuf's readable
 * bytes to buf and marks them read, so no bytes are added twice. Once more than 16 bytes are held
 * it reads the head and stores the full length, packageLen + 8. It returns a parsed BasePackage
 * when that many bytes exist. buf and mPackageLen keep a partial package between calls, so an
 * instance's state belongs to one stream.
 */
package com.elnolin.forwatch.socket;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.serialization.ClassResolver;
import io.netty.handler.codec.serialization.ObjectDecoder;

import java.nio.ByteBuffer;

public class MessageDecoder extends ObjectDecoder {
	/**
	 * Bytes that do not yet form a whole package; each call replaces it with a larger copy, and
	 * its capacity, not its position, is used as the data length.
	 */
	private ByteBuffer buf = null;
	/**
	 * Total length of the package being collected, or 0 while its head has not been read yet.
	 */
	private int mPackageLen = 0;
	private final int package_head_len = 16;
	

	public MessageDecoder(ClassResolver classResolver) {
		super(classResolver);
	}

	/**
	 * packageLen must be at least 8, so the total covers the 16-byte head, and at most
	 * Integer.MAX_VALUE - 8, so adding 8 cannot overflow an int.
	 */
	private boolean isValidHead(WatchNetParsePackageUtil.PackageHead head){
		return head != null
				&& head.packageLen >= package_head_len - 8
				&& head.packageLen <= Integer.MAX_VALUE - 8;
	}
	
	@Override
	protected Object decode(ChannelHandlerContext ctx,ByteBuf in) throws Exception{
		if(in.capacity() == 0){
			return null;
		}
		int srcLen = 0;
		if(buf != null){
			srcLen = buf.capacity();
		}
		ByteBuffer temp = buf;
		buf = ByteBuffer.allocate(in.writerIndex() - in.readerIndex() + srcLen);
		if(temp != null){
			buf.put(temp.array());
		}
		buf.put(in.nioBuffer(in.readerIndex(), in.writerIndex() - in.readerIndex()));
		WatchChatNetBaseStruct.BasePackage packege = null;
		if(buf.capacity() > package_head_len && mPackageLen == 0){
			WatchNetParsePackageUtil.PackageHead mPackageHead = WatchNetParsePackageUtil.parsePackageHead(buf);
			if(isValidHead(mPackageHead)){
				mPackageLen = mPackageHead.packageLen + 8; //4个字符标识协议类型 4个字符标识长度
			}
			else{
				// A bad head drops everything buffered, and clear() leaves the ByteBuf with
				// nothing readable.
				in.clear();
				buf = null;
				mPackageLen = 0;
				return null;
			}
		}
		else if(buf.capacity() == package_head_len && mPackageLen == 0){ //长度为完整协议长度
			WatchNetParsePackageUtil.PackageHead mPackageHead = WatchNetParsePackageUtil.parsePackageHead(buf);
			if(isValidHead(mPackageHead)){
				mPackageLen = mPackageHead.packageLen + 8; //4个字符标识协议类型 4个字符标识长度
			}
			else{
				in.clear();
				buf = null;
				mPackageLen = 0;
				return null;
			}
			
			// A total of exactly 16 (packageLen 8) is a package made only of a head, so it is
			// complete already.
			if(mPackageLen == package_head_len){
				packege = WatchNetParsePackageUtil.parseSocketPackage(buf);
				buf = null;
				mPackageLen = 0;
				in.clear();
				return packege;
			}
		}
		else if(mPackageLen == 0){ // shorter than a head: kept in buf, so it is read here and not again
			in.readerIndex(in.writerIndex());
		}

		if(mPackageLen > 0){
			// Given more bytes than one package, the first is parsed and returned and the rest is
			// copied out; for example, 40 bytes with mPackageLen 24 leave 16 in curBuffer.
			if(buf.capacity() > mPackageLen){
				packege = WatchNetParsePackageUtil.parseSocketPackage(buf);
				WatchNetParsePackageUtil.PackageHead mPackageHead = null;
				ByteBuffer curBuffer = ByteBuffer.allocate(buf.capacity() - mPackageLen);
				if((buf.capacity() - mPackageLen) > 0){
					in.readerIndex();
					
					curBuffer.put(buf.array(), mPackageLen, buf.capacity() - mPackageLen);
					
					in.readerIndex(in.writerIndex()); 
				}
				int nLength = 0;
				// 剩余数据中的后续包只解析，返回的仍是第一个包
				while(curBuffer.capacity() >= this.package_head_len){
					mPackageHead = WatchNetParsePackageUtil.parsePackageHead(curBuffer);
					if(isValidHead(mPackageHead)){
						// A remainder made of exactly one head with trade code 0x805 is parsed and
						// dropped whatever its packageLen says.
						if(curBuffer.capacity() == package_head_len && mPackageHead.tradeCode == 0x805){
							 
							WatchNetParsePackageUtil.parseSocketPackage(curBuffer);
							mPackageLen = 0;
							curBuffer = null;
							break;
						}
						if(mPackageHead.packageLen + 8 <= curBuffer.capacity()){
							WatchNetParsePackageUtil.parseSocketPackage(curBuffer);
							 
							mPackageLen = 0;
							nLength = curBuffer.capacity() - (mPackageHead.packageLen + 8);
							if(nLength != 0){
								ByteBuffer temp1 = ByteBuffer.allocate(nLength);
								temp1.put(curBuffer.array(), mPackageHead.packageLen + 8, curBuffer.capacity() - (mPackageHead.packageLen + 8));
								curBuffer = temp1;
							}
							else{
								curBuffer = null;
								break;
							}
						}
						else{ 
							// The next package is not complete, so its bytes stay in buf;
							// mPackageLen is reset below so its head is parsed again on the next
							// call.
							break;
						}
					}
					else{
						in.clear();
						buf = null;
						mPackageLen = 0;
						return null;
					}
				}
				buf = curBuffer;
				mPackageLen = 0;
			}

			else if(buf.capacity() == mPackageLen){
				packege = WatchNetParsePackageUtil.parseSocketPackage(buf);
				buf = null;
				mPackageLen = 0;
				in.clear();
			}
			else{
				// The package is still short, so the bytes stay only in buf and are marked read
				// here.
				in.readerIndex(in.writerIndex()); 
			}
		}
		return packege;
	}

	
	
}
