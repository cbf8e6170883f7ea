/*
 * Collects the characteristic, packet writer and write type for a CommandMessage, then wraps the
 * result in an Android Message whose obj is that CommandMessage.
 */
package com.w2.impl.engine.robots.connection;

import android.os.Message;

import com.w2.impl.engine.events.btle.W2Characteristic;

public class CommandMessageBuilder {

    private W2Characteristic w2Char;
    private CommandPacketWriter writer;
    private CommandMessage.WriteType writeType;

    private CommandMessageBuilder(){}

    public static CommandMessageBuilder newBuilder(){
        return new CommandMessageBuilder();
    }

    public CommandMessageBuilder setWriteType(CommandMessage.WriteType wt){
        writeType = wt;
        return this;
    }
    public CommandMessageBuilder setW2Characteristic(W2Characteristic c){
        w2Char = c;
        return this;
    }
    public CommandMessageBuilder setCommandPacketWriter(CommandPacketWriter w){
        writer = w;
        return this;
    }

    /**
     * The Message has no target handler and a what of 0. The constructor's null checks run here,
     * and an unset write type becomes DEFAULT.
     */
    public Message build(){
        return Message.obtain(null, 0, new CommandMessage(w2Char, writer, writeType));
    }
}
