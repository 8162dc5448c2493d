/*
 * Turns outgoing BasePackage objects into bytes with WatchNetMakePackageUtil.makeSocketPackage and
 * writes them to the outbound buffer; a null result writes nothing.
 */
package com.elnolin.forwatch.socket;

import android.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class MessageEncoder extends MessageToByteEncoder<Object> {

	@Override
	protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out)
			throws Exception {
		if(msg instanceof WatchChatNetBaseStruct.BasePackage){
			byte[] send = WatchNetMakePackageUtil.makeSocketPackage((WatchChatNetBaseStruct.BasePackage)msg);
			if(send != null){
				out.writeBytes(send);
			}
		}
		else{
			// Any other message type is only logged, and nothing is written.
			Log.i("MessageEncoder", "类型不对");
		}
		return;
	}

}
