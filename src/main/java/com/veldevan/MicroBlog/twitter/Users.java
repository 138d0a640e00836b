/*
 * Holds one page of users parsed from a JSON response, together with the cursors for the
 * neighbouring pages. The JSON constructor builds a User for each element of "users", passing the
 * same DbConnector to each one, then reads "previous_cursor" and "next_cursor". The hasNext and
 * hasPrevious methods treat a cursor of 0 as the end of paging. Equality and hashing depend only
 * on the user list.
 */
package com.veldevan.MicroBlog.twitter;

import com.veldevan.MicroBlog.Database.DbConnector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户列表的类，继承TwitterResponse
 */
public class Users extends TwitterResponse{
    //添加一个uid
    private static final long serialVersionUID = 6178479131472879748L;

    //用户列表
    private List<User> list = null;
    //反向键
    private long previousCursor = -1;
    //正向键
    private long nextCursor = -1;

    /**
     * 构造方法一
     * 空的默认构造方法
     *
     */
    public Users (){
        // An empty list and zero cursors make hasNext and hasPrevious report false for a new empty
        // page.
        list = new ArrayList<User>();//初始化
        previousCursor = 0;//初始化
        nextCursor = 0;//初始化
    }

    /**
     * 构造方法二
     * 创建新的用户列表
     *
     * @param json json对象
     * @param dbHelper 数据库连接，传给每个User
     * @throws TwitterException json解析失败时抛出
     */
     Users(JSONObject json, DbConnector dbHelper) throws TwitterException {
         // If "users" is absent, list stays null. If a cursor key is absent, that cursor keeps -1
         // from its field initializer, and -1 counts as present in hasNext and hasPrevious.
         try {
                 //构建用户列表集合，如果有的话
                 if (json.has("users")) {
                     //获取json列表
                     JSONArray listArray = json.getJSONArray("users");
                     // The list is sized to the array length because every element is added.
                     list = new ArrayList<User>(listArray.length());
                     //构建用户列表使用的用户(user)对象
                     for (int i=0; i<listArray.length(); i++) {
                         //获取JSONObject
                         JSONObject userJson = listArray.getJSONObject(i);
                         //将获取到的用户的JSONObject对象加入到list中，以便返回
                         list.add(new User(userJson, dbHelper));
                     }
                 }
             //对键进行操作
             if(json.has("previous_cursor")){
                 // getLong throws JSONException when the value cannot be read as a number, and the
                 // catch below handles it.
                 previousCursor = json.getLong("previous_cursor");
             }
             if(json.has("next_cursor")){
                 nextCursor = json.getLong("next_cursor");
             }
         } catch (JSONException jsone) {
             // Any JSONException from parsing becomes a TwitterException carrying the whole JSON
             // text, for example when an array element is not an object.
             throw new TwitterException("construct IDs from '" + json + "' : " + jsone.getMessage(), jsone);
         }
     }

    /**
     * 获取用户列表
     *
     * @return 用户列表
     */
    public List<User> getList(){
        return list;
    }

    /**
     * 设置用户列表
     *
     * @param list 用户列表
     */
    public void setList(List<User> list){
        // Stores the reference as given, which may be null, so later changes made by the caller
        // show through getList.
        this.list = list;
    }

    /**
     * 设置反向键
     */
    public void setPreviousCursor(long previousCursor){
        this.previousCursor = previousCursor;
    }

    /**
     * 设置正向键
     */
    public void setNextCursor(long nextCursor){
        this.nextCursor = nextCursor;
    }

    /**
     * 查找是否有反向键
     *
     * @return boolean
     */
    public boolean hasPrevious() {
        // Only 0 means no page exists, so -1 returns true.
        return 0 != previousCursor;
    }

    /**
     *用于获取上一个表的special键
     *
     * @return 上一个表的special键
     */
    public long getPreviousCursor() {
        return previousCursor;
    }

    /**
     * 查找是否有正向键
     *
     * @return boolean
     */
    public boolean hasNext() {
        return 0 != nextCursor;
    }

    /**
     * 用于获取下一个表的special键
     *
     * @return 下一个表的special键
     */
    public long getNextCursor() {
        return nextCursor;
    }

    /**
     * equals方法，检查两个对象是否相同
     * 首先是检查是否是同一对象（内存地址一样），然后检查对象类型是否一样，再检查属性是否一样。
     *
     * @param o 用来比较的对象
     * @return boolean 是否一样
     */
    @Override
    public boolean equals(Object o) {
        //首先检查是否为同一对象
        if (this == o) return true;
        //检查类型是否一样
        if (!(o instanceof Users)) return false;
        // Cursors are ignored, so two pages with the same users but different cursors are equal.
        Users other = (Users) o;
        //再检查属性是否一样
        return list != null ? list.equals(other.list) : other.list == null;
    }

    /**
     * hashCode方法，根据用户列表计算哈希值
     *
     * @return 对象的哈希值
     */
    @Override
    public int hashCode() {
        // Hashes the elements in list order, which matches the order-sensitive List.equals used
        // above. A null list hashes to 0.
        return list != null ? Arrays.hashCode(list.toArray(new User[]{})) : 0;
    }

    /**
     * toString方法，返回对象的显示字符串
     *
     * @return 返回对象的显示字符串
     */
    @Override
    public String toString() {
        return "Users{" +
                "list=" + list +
                ", previousCursor=" + previousCursor +
                ", nextCursor=" + nextCursor +
                '}';
    }

}
