/*
 * Plain holder for a system command, with a getter and setter for each field except id. The
 * no-argument constructor gives each new instance a fresh id from GuidUtil. The one-argument
 * constructor keeps the id it is given.
 */
package com.brabetix.android.core.entity;

import com.brabetix.android.core.util.GuidUtil;

public class SysCommand {

    public String id;
    /**
     * A separate value from id; the constructors never set it.
     */
    public String idSysCommand;
    public String commandType;
    public String notificationText;
    public String fullText;
    /**
     * An int that is read and written unchanged through getIsRead and setIsRead; no value is
     * checked.
     */
    public int isRead;

    public SysCommand() {
        this.id = GuidUtil.newId();
    }

    public SysCommand(String id) {
        this.id = id;
    }

    public String getIdSysCommand() {
        return idSysCommand;
    }

    public void setIdSysCommand(String idSysCommand) {
        this.idSysCommand = idSysCommand;
    }

    public String getCommandType() {
        return commandType;
    }

    public void setCommandType(String commandType) {
        this.commandType = commandType;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    public String getFullText() {
        return fullText;
    }

    public void setFullText(String fullText) {
        this.fullText = fullText;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }
}
