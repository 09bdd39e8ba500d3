/*
 * Serializable message body with string fields for source and target ids, branch codes and user
 * data, plus type, value, date, time and call id, each reached through a getter and setter. Every
 * field starts as an empty string except date and time, which start as null.
 */
package com.example.administrator.vcsccandroid;

import java.io.Serializable;

/*
* 消息体模板
* */
public class MessageTemplate implements Serializable{
    /*
    * 没有序列化id的话有警告 不影响使用
    * */
    private static final long serialVersionUID = -4591434955493722777L;

    /**
     * Leaves every field at its initializer value; the fixed serialVersionUID keeps serialized
     * forms compatible across builds as long as the fields change compatibly.
     */
    public MessageTemplate(){

    }

    /*
    * 下方是一系列的getter和setter
    * */

    private String sourceId = "";
    /**
     * Setters store the argument as given, including null, which would replace the empty-string
     * default.
     */
    public void setSourceId(String id){
        this.sourceId=id;
    }
    public String getSourceId(){
        return this.sourceId;
    }

    private String sourceDepartCode = "";
    public void setSourceDepartCode(String code){
        this.sourceDepartCode=code;
    }
    public String getSourceDepartCode(){
        return this.sourceDepartCode;
    }

    private String sourceUserInfo ="";
    public void setSourceUserInfo(String info){
        this.sourceUserInfo=info;
    }
    public String getSourceUserInfo(){
        return this.sourceUserInfo;
    }

    private String targetId = "";
    public void setTargetId(String id){
        this.targetId=id;
    }
    public String getTargetId(){
        return this.targetId;
    }

    private String targetDepartCode = "";
    public void setTargetDepartCode(String code){
        this.targetDepartCode=code;
    }
    public String getTargetDepartCode(){
        return this.targetDepartCode;
    }

    private String targetUser ="";
    public void setTargetUser(String user){
        this.targetUser=user;
    }
    public String getTargetUser(){
        return this.targetUser;
    }

    private String type = "";
    public void setType(String value){
        this.type=value;
    }
    public String getType(){
        return this.type;
    }

    private String value = "";
    public void setValue(String value){
        this.value=value;
    }
    public String getValue(){
        return this.value;
    }

    private String date;
    public void setDate(String date){
        this.date=date;
    }
    public String getDate(){
        return this.date;
    }

    private String time;
    public void setTime(String time){
        this.time=time;
    }
    public String getTime(){
        return this.time;
    }

    /**
     * callId starts empty, so getCallId returns null only after null has been set.
     */
    private String callId="";
    public void setCallId(String callId){
        this.callId=callId;
    }
    public String getCallId(){
        return this.callId;
    }
}
