/*
 * Holds one command in app form, alongside MessageItem: id, time, sender name and account, target
 * account, an integer service type, a string action and an ICommand payload. Every member is a
 * plain getter or setter, and nothing is derived. The invalid flag starts false and changes only
 * through setInvalidCommand.
 */
package com.jalrodex.business.service.models.message.command;

import java.io.Serializable;

public class CommandItem implements Serializable {

    private String id;
    private long createDate;
    private String senderName;
    private String senderHxAccount;
    private String targetHxAccount;
    private int serviceType;
    private String commandAction;
    /**
     * Defaults to false, so a command counts as valid unless a producer marks it otherwise.
     */
    private boolean isInvalidCommand = false;
    /**
     * ICommand extends Serializable, so this field fits this class's Serializable contract.
     */
    private ICommand command;


    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public boolean isInvalidCommand() {
        return isInvalidCommand;
    }

    public void setInvalidCommand(boolean invalidCommand) {
        isInvalidCommand = invalidCommand;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long date) {
        this.createDate = date;
    }

    public String getSenderHxAccount() {
        return senderHxAccount;
    }

    /**
     * The parameter names differ from the fields: sendHxAccount fills senderHxAccount, and
     * setTargetHxAccount's receiveHxAccount fills targetHxAccount.
     */
    public void setSenderHxAccount(String sendHxAccount) {
        this.senderHxAccount = sendHxAccount;
    }

    public String getTargetHxAccount() {
        return targetHxAccount;
    }

    public void setTargetHxAccount(String receiveHxAccount) {
        this.targetHxAccount = receiveHxAccount;
    }

    public int getServiceType() {
        return serviceType;
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }

    public String getCommandAction() {
        return commandAction;
    }

    public void setCommandAction(String commandAction) {
        this.commandAction = commandAction;
    }

    public ICommand getCommand() {
        return command;
    }

    public void setCommand(ICommand command) {
        this.command = command;
    }

}
