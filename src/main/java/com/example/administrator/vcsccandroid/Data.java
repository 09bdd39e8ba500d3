/*
 * Process-wide static store shared between the activities of a call. CallingPage writes the
 * customer and agent records, the photo, the customer info and the latest hang-up or network text,
 * and reads those texts back inside posted UI updates. Each value is a plain static field with a
 * getter and setter, so a setter replaces the whole reference and the value persists in the
 * process until it is overwritten. Only chatMessage is volatile; the other fields have no
 * synchronization.
 */
package com.example.administrator.vcsccandroid;

import android.hardware.Camera;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Data {
  // 前后摄的分辨率
  private static Camera.Size frontTargetSize;

  private static Camera.Size frontMaxSize;

  private static Camera.Size backTargetSize;

  private static Camera.Size backMaxSize;

  public static Camera.Size getFrontTargetSize(){
    return frontTargetSize;
  }

  public static void setFrontTargetSize(Camera.Size size){
    frontTargetSize = size;
  }

  public static Camera.Size getFrontMaxSize(){
    return frontMaxSize;
  }

  public static void setFrontMaxSize(Camera.Size size){
    frontMaxSize = size;
  }

  public static Camera.Size getBackTargetSize(){
    return backTargetSize;
  }

  public static void setBackTargetSize(Camera.Size size){
    backTargetSize = size;
  }

  public static Camera.Size getBackMaxSize(){
    return backMaxSize;
  }

  public static void setBackMaxSize(Camera.Size size){
    backMaxSize = size;
  }

  // 显示的网络质量提示
  private static String networkReminder;

  public static String getNetworkReminder() {
    return networkReminder;
  }

  public static void setNetworkReminder(String msg) {
    networkReminder = msg;
  }

  // 显示的挂机原因
  private static String receiveMsg;

  /**
   * Holds the last hang-up or error text. CallingPage sets it and reads it back in a posted
   * runnable, so any newer value set before the runnable runs is the one shown.
   */
  public static String getReceiveMsg() {
    return receiveMsg;
  }

  public static void setReceiveMsg(String msg) {
    receiveMsg = msg;
  }

  // 推送的文字内容
  private static volatile Msg chatMessage;

  /**
   * volatile makes a message set on one thread visible to readers on another.
   */
  public static Msg getChatMessage() {
    return chatMessage;
  }

  public static void setChatMessage(Msg message) {
    chatMessage = message;
  }

  //ip地址
  private static String ipAddress;

  public static String getIpAddress() {
    return ipAddress;
  }

  public static void setIpAddress(String address) {
    ipAddress = address;
  }

  // 座席头像
  private static String photo;

  public static String getPhoto() {
    return photo;
  }

  public static void setPhoto(String agentPicture) {
    photo = agentPicture;
  }

  // 客户信息
  private static String info;

  public static String getInfo() {
    return info;
  }

  public static void setInfo(String customerInfo) {
    info = customerInfo;
  }

  // 本端的信息
  private static UserInfo userInfo = new UserInfo();

  public static UserInfo getUserInfo() {
    return userInfo;
  }

  /**
   * Stores the caller's object itself rather than a copy, so edits made through either reference
   * are shared.
   */
  public static void setUserInfo(UserInfo sourceInfo) {
    userInfo = sourceInfo;
  }

  // 对端的信息
  private static UserInfo targetOneInfo = new UserInfo();

  public static UserInfo getTargetOneInfo() {
    return targetOneInfo;
  }

  public static void setTargetOneInfo(UserInfo targetInfo) {
    targetOneInfo = targetInfo;
  }

  // 第二个对端的信息
  private static UserInfo targetTwoInfo = new UserInfo();

  public static UserInfo getTargetTwoInfo() {
    return targetTwoInfo;
  }

  public static void setTargetTwoInfo(UserInfo targetInfo) {
    targetTwoInfo = targetInfo;
  }

  // 目标方个数
  private static int targetNo = 1;

  /**
   * Defaults to one target.
   */
  public static int getTargetNo() {
    return targetNo;
  }

  public static void setTargetNo(int num) {
    targetNo = num;
  }

  // sdp类型
  private static String sdpType = "";

  public static String getSdpType() {
    return sdpType;
  }

  public static void setSdpType(String type) {
    sdpType = type;
  }

  /*
  * 拿到当前日期
  * */
  public static String getCurrentDate() {
    // Builds a new formatter on each call because SimpleDateFormat instances are not thread-safe.
    // The result is eight digits, year then month then day, in the default time zone.
    final Date currentTime = new Date(System.currentTimeMillis());
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    return dateFormat.format(currentTime);
  }

  public static String getCurrentTime() {
    final Date now = new Date(System.currentTimeMillis());
    // Uses the 24-hour clock as six digits: 2:05:09 pm gives "140509".
    final SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
    return timeFormat.format(now);
  }

}
