/*
 * Registry of PayTask objects keyed by integer id, reached through a lazily created shared
 * instance. Generated ids come from a static counter incremented before use, so the first id is 1.
 * Constructing another TaskManager resets the counter to 0, so generated ids can repeat.
 */
package com.yunos.tv.payment.paytask;

import com.yunos.tv.payment.common.APPLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TaskManager {

	 private static String TAG = "TaskManager";
     private static TaskManager s_TaskManager = null;

	 private Map<Integer,PayTask> AllTaskOfPay = new HashMap<Integer, PayTask>();
	 private static int TaskIDBasic = 0;

	 public TaskManager() {
		  AllTaskOfPay.clear();
          TaskIDBasic = 0;
     }
     
     public static TaskManager getInstance(){
		if(s_TaskManager == null){
			s_TaskManager = new TaskManager();
		}
		return s_TaskManager;
     }
 
     /**
      * Returns true even when no task had this id.
      */
     public boolean DeleteTask(int task_id) {
     	AllTaskOfPay.remove(task_id);
     	return true;
     }
     
     public int addTask(PayTask payTask) {
        int task_id = createTaskId();
     	APPLog.d(TAG, "addTask, newID:" + task_id);
        AllTaskOfPay.put(task_id, payTask);
        return task_id;
     }

     /**
      * Uses the caller's key as given; it can replace an existing task, including one stored under
      * a generated id.
      */
     public void addTask(int index, PayTask payTask) {
     	APPLog.d(TAG, "addTask, index:" + index);
        AllTaskOfPay.put(index, payTask);
     }
     
     /**
      * Returns the map's live key view, so later adds and deletes show through it.
      */
     public Set<Integer> getTaskIds() {
        return AllTaskOfPay.keySet();
     }

     public int getTaskNumber() {
    	 	 return AllTaskOfPay.size();
     }
 
     int createTaskId() {		
 		return ++TaskIDBasic;
 	}

     public PayTask getTask(int task_id) {
    	 	 APPLog.d(TAG, "getTask, size:" + getTaskNumber());
         return AllTaskOfPay.get(task_id);
     }

     /**
      * Marks each stored task inactive but keeps it in the map; DeleteTask is still needed to
      * remove it.
      */
     public void setAllTaskInActive() {
    	 if (!AllTaskOfPay.isEmpty()) {
    		Iterator<Integer> iter = AllTaskOfPay.keySet().iterator(); 
    		while (iter.hasNext()) {
    			int task_id = iter.next();
    			PayTask payTask = AllTaskOfPay.get(task_id);
	    	 	payTask.setTaskInActive();
    		}
    	 }
     }
}
