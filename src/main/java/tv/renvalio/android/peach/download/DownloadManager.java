/*
 * Runs video downloads on a worker thread that, every three seconds, moves at most one waiting
 * task into the downloading list while fewer than three are downloading. Each task sits in exactly
 * one of three static lists: queued, downloading or paused. Finished items are kept separately in
 * fileList. Unfinished items are mirrored in urlList and saved under "Download.Info", and finished
 * ones are saved under "Download.File". Callers add, pause, continue and delete tasks through
 * synchronized methods, and the listener built for each task reports progress, completion and
 * failure back into them. Every change is announced to the download screen by a broadcast whose
 * int "type" extra names the event.
 */
package tv.renvalio.android.peach.download;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import tv.renvalio.android.data.DataMgr;
import tv.renvalio.android.data.Setting;
import tv.renvalio.android.data.VideoDownloadInfo;
import tv.renvalio.android.misc.StorageUtils;

public class DownloadManager extends Thread{

	/**
	 * Returns null until a manager has been constructed. Otherwise it lists downloading, paused,
	 * queued and finished items, in that order.
	 */
	public static List<VideoDownloadInfo> getDownloadInfo(){
		List<VideoDownloadInfo> allInfo = new ArrayList<VideoDownloadInfo>();
		if(mDownloadingTasks == null || mTaskQueue == null || mPausingTasks == null) 
			return null;
		
		for(int i = 0; i < mDownloadingTasks.size(); i++){
			allInfo.add(mDownloadingTasks.get(i).getVideoDownloadInfo());
		}

		for(int i = 0; i < mPausingTasks.size(); i++){
			allInfo.add(mPausingTasks.get(i).getVideoDownloadInfo());
		}
		
		for(int i = 0 ; i < mTaskQueue.size(); i++){
			allInfo.add(mTaskQueue.get(i).getVideoDownloadInfo());
		}
		
		if(fileList != null)
			allInfo.addAll(fileList);
		
		return allInfo;
	}
	
	public static List<VideoDownloadInfo> getFileList(){
		return fileList;
	}
	
	/**
	 * Counts queued, downloading and paused tasks only; finished items in fileList do not count
	 * toward this limit.
	 */
	private static final int MAX_TASK_COUNT = 100;
	/**
	 * Enforced in TaskQueue.poll, which holds back tasks while this many are downloading.
	 */
	private static final int MAX_DOWNLOAD_THREAD_COUNT = 3;
	/**
	 * The lists are static and shared by every instance, and each constructor replaces them, so a
	 * new manager discards the previous one's tasks.
	 */
	private static TaskQueue mTaskQueue;
	private static List<VideoTask> mDownloadingTasks;
	private static List<VideoTask> mPausingTasks;
	
	/**
	 * urlList holds unfinished items and is saved as "Download.Info". fileList holds finished ones
	 * and is saved as "Download.File".
	 */
	private static List<VideoDownloadInfo> urlList;
	private static List<VideoDownloadInfo> fileList;
	
	private Context mContext;
	
	/**
	 * Volatile so the worker's loop sees close() clear it from another thread.
	 */
	private volatile Boolean isRunning = false;
	
	public DownloadManager(Context context){
		mContext = context;
		mTaskQueue = new TaskQueue();
		mDownloadingTasks = new ArrayList<VideoTask>();
		mPausingTasks = new ArrayList<VideoTask>();
		urlList = new ArrayList<VideoDownloadInfo>();
		fileList = new ArrayList<VideoDownloadInfo>();
	}
	
	/**
	 * The checks run in order: SD card present, then writable, then room in the task list. The
	 * first one that fails shows its toast and drops the request.
	 */
	public void addTask(VideoDownloadInfo info){
		if (!StorageUtils.isSDCardPresent()) {
			Toast.makeText(mContext, "未发现SD卡",
					Toast.LENGTH_SHORT).show();
		} else if (!StorageUtils.isSdCardWrittenable()) {
			Toast.makeText(mContext, "SD卡不能读写",
					Toast.LENGTH_SHORT).show();
		} else if (getTotalTaskCount() >= MAX_TASK_COUNT) {
			Toast.makeText(mContext, "任务列表已满",
					Toast.LENGTH_SHORT).show();
		} else {
			// 3: waiting
			info.setState(3);
			addTask(newDownloadTask(info));
		}
	}
	
	/**
	 * Broadcasts before enqueuing. The first task starts the manager, which restores the saved
	 * tasks before this one is queued. A restored task is already in urlList (matched by equals),
	 * so it is not added or saved twice.
	 */
	private synchronized void addTask(VideoTask task){
		broadcastAddTask(task);
		
		if(!isAlive()){
			startManage();
		}
		
		mTaskQueue.offer(task);
		if(!urlList.contains(task.getVideoDownloadInfo())){
			urlList.add(task.getVideoDownloadInfo());
			DataMgr.getInstance().updateSetting(new Setting("Download.Info", urlList));
		}
	}
	
	private void broadcastAddTask(VideoTask task){
		
		Intent notifyIntent = new Intent("tv.renvalio.android.peach.DownloadActivity");
		Bundle bundle = new Bundle();
		bundle.putSerializable("videoDownloadInfo", task.getVideoDownloadInfo());
		notifyIntent.putExtras(bundle);
		// 2: task added
		notifyIntent.putExtra("type", 2);
		mContext.sendBroadcast(notifyIntent);
	}
	
	/**
	 * Replaces urlList with the saved list. Items saved as paused go straight to the paused list.
	 * All the others go through addTask, which finds them already in urlList by equals, so it
	 * queues them without saving again.
	 */
	public void checkUncompleteTasks(){
		Setting urls = DataMgr.getInstance().getSetting("Download.Info");
		if(urls != null && urls.getListValue() != null){
			urlList = (List<VideoDownloadInfo>) urls.getListValue();
			if(urlList != null && urlList.size() >= 0){
				for(int i = 0;i < urlList.size(); i++){
					// 2: paused
					if(urlList.get(i).getState() == 2){
						mPausingTasks.add(newDownloadTask(urlList.get(i)));
					}else{
						addTask(newDownloadTask(urlList.get(i)));
					}
				}	
			}
		}
	}
	
	/**
	 * Paused tasks are saved to urlList with state 2, so the next start restores them as paused.
	 */
	public void close(){
		isRunning = false;
		
		pauseAllTask();
		
		// Wakes the worker from its sleep; it then sees isRunning cleared and ends.
		interrupt();
	}
	
	
	/**
	 * Ignores a task that is no longer downloading, for example after it was paused or deleted.
	 * Otherwise it moves the item from the saved unfinished list to the saved finished list with
	 * state 4 and broadcasts type 8.
	 */
	public synchronized void completeTask(VideoTask task){
		if(!mDownloadingTasks.contains(task))
			return;
		
		urlList.remove(task.getVideoDownloadInfo());
		DataMgr.getInstance().updateSetting(new Setting("Download.Info", urlList));
		
		mDownloadingTasks.remove(task);
		// 4: finished
		task.getVideoDownloadInfo().setState(4);
		fileList.add(task.getVideoDownloadInfo());
		DataMgr.getInstance().updateSetting(new Setting("Download.File", fileList));
		
		
		Intent notifyIntent = new Intent("tv.renvalio.android.peach.DownloadActivity");
		// 8: task finished
		notifyIntent.putExtra("type", 8);
		notifyIntent.putExtra("videoDownloadInfo", task.getVideoDownloadInfo());
		mContext.sendBroadcast(notifyIntent);
	}
	
	/**
	 * Resumes only the first paused task whose info equals the argument; if none matches, nothing
	 * happens.
	 */
	public synchronized void continueTask(VideoDownloadInfo info){
		for(int i = 0; i < mPausingTasks.size(); i++){
			VideoTask task = mPausingTasks.get(i);
			if(task != null && task.getVideoDownloadInfo().equals(info)){
				continueTask(task);
				break;
			}
		}
	}
	
	/**
	 * The task goes back to the end of the queue, where offer marks it waiting; the worker starts
	 * it when a download slot is free.
	 */
	private synchronized void continueTask(VideoTask task){
		if(task == null)
			return;
		mPausingTasks.remove(task);
		mTaskQueue.offer(task);
	}
	
	/**
	 * Removes the item from the saved unfinished list, then stops at the first list holding it,
	 * checking downloading, queued, paused and finished in that order. A downloading task is also
	 * cancelled.
	 */
	public synchronized void deleteTask(VideoDownloadInfo info){
		if(urlList.contains(info)){
			urlList.remove(info);
			DataMgr.getInstance().updateSetting(new Setting("Download.Info", urlList));
		}
		for(int i = 0; i < mDownloadingTasks.size(); i++){
			VideoTask task = mDownloadingTasks.get(i);
			if(task != null && task.getVideoDownloadInfo().equals(info)){
				task.onCancelled();
				mDownloadingTasks.remove(task);
				return;
			}
		}
		
		for(int i=0;i < mTaskQueue.size(); i++){
			VideoTask task = mTaskQueue.get(i);
			if(task != null && task.getVideoDownloadInfo().equals(info)){
				mTaskQueue.remove(task);
				return;
			}
		}
		
		for(int i=0;i < mPausingTasks.size(); i++){
			VideoTask task = mPausingTasks.get(i);
			if(task != null && task.getVideoDownloadInfo().equals(info)){
				mPausingTasks.remove(task);
				return ;
			}
		}
		
		for(int i = 0; i < fileList.size(); i++){
			if(fileList.get(i).equals(info)){
				fileList.remove(info);
				DataMgr.getInstance().updateSetting(new Setting("Download.File", fileList));
				return;
			}
		}
	}
	
	public int getDownloadingTaskCount(){
		return mDownloadingTasks.size();
	}

	public int getPausingTaskCount(){
		return mPausingTasks.size();
	}
	
	public int getQueueTaskCount(){
		return mTaskQueue.size();
	}
	
	/**
	 * Finished items are excluded, matching the MAX_TASK_COUNT check in addTask.
	 */
	public int getTotalTaskCount(){
		return getQueueTaskCount()+getDownloadingTaskCount()+getPausingTaskCount();
	}

	/**
	 * Also checks finished items, so a completed video is reported as present. A null info throws
	 * NullPointerException on info.equals.
	 */
	public boolean hasTask(VideoDownloadInfo info){
		
		for(int i = 0; i < mDownloadingTasks.size(); i++){
			VideoTask task = mDownloadingTasks.get(i);
			if(task != null && info.equals(task.getVideoDownloadInfo())){
				return true;
			}
		}
		
		for(int i=0;i < mTaskQueue.size(); i++){
			VideoTask task = mTaskQueue.get(i);
			if(task != null && info.equals(task.getVideoDownloadInfo())){
				return true;
			}
		}
		
		for(int i=0;i < mPausingTasks.size(); i++){
			VideoTask task = mPausingTasks.get(i);
			if(task != null && info.equals(task.getVideoDownloadInfo())){
				return true;
			}
		}
		
		for(int i = 0; i < fileList.size(); i++){
			if(fileList.get(i).equals(info)){
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isRunning(){
		return isRunning;
	}
	
	/**
	 * Builds the listener that connects this task's callbacks back to the manager: pause requests
	 * and failures both pause it, and completion calls completeTask.
	 */
	private VideoTask newDownloadTask(VideoDownloadInfo info){
		DownloadTaskListener taskListener = new DownloadTaskListener() {
			
			@Override
			public void updateProcess(VideoTask downloadTask) {
				Intent updateIntent = new Intent("tv.renvalio.android.peach.DownloadActivity");
				Bundle bundle = new Bundle();
				bundle.putSerializable("videoDownloadInfo", downloadTask.getVideoDownloadInfo());
				// 7: progress update
				updateIntent.putExtra("type", 7);
				updateIntent.putExtras(bundle);
				mContext.sendBroadcast(updateIntent);
				
				// Replaces the matching urlList entry but does not save; the new values are
				// written at the next save of "Download.Info".
				for(int i = 0; i < urlList.size(); i++){
					if(urlList.get(i).equals(downloadTask.getVideoDownloadInfo())){
						urlList.set(i, downloadTask.getVideoDownloadInfo());
						break;
					}
				}
			}
			
			@Override
			public void requestPause(VideoTask downloadTask) {
				pauseTask(downloadTask.getVideoDownloadInfo());
			}
			
			@Override
			public void preDownload(VideoTask downloadTask) {
				// Unlike updateProcess, it saves urlList right away, so the state at download
				// start is persisted.
				for(int i = 0; i < urlList.size(); i++){
					if(urlList.get(i).equals(downloadTask.getVideoDownloadInfo())){
						urlList.set(i, downloadTask.getVideoDownloadInfo());
						break;
					}
				}
				
				DataMgr.getInstance().updateSetting(new Setting("Download.Info", urlList));
			}
			
			@Override
			public void finishDownload(VideoTask downloadTask) {
				completeTask(downloadTask);
			}
			
			@Override
			public void errorDownload(String errorMsg) {
				if(errorMsg != null)
					Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();
			}

			@Override
			public void failTask(VideoTask downloadTask) {
				pauseTask(downloadTask.getVideoDownloadInfo());
			}
		};
		
		return new VideoTask(mContext,
				info,
				taskListener);
	}
	
	/**
	 * i-- is needed because each removal shifts the remaining items left; without it every second
	 * task would be skipped. Queued tasks are paused and saved as paused too.
	 */
	public synchronized void pauseAllTask(){
		for(int i = 0; i < mTaskQueue.size();i++){
			VideoTask task = mTaskQueue.get(i);
			mTaskQueue.remove(task);
			// 2: paused
			task.setState(2);
			mPausingTasks.add(task);
			i--;
		}
		DataMgr.getInstance().updateSetting(new Setting("Download.Info", urlList));
		
		// pauseTask removes the task from mDownloadingTasks, so i-- keeps the index on the item
		// that shifted into its place.
		for(int i = 0; i < mDownloadingTasks.size();i++){
			VideoTask task = mDownloadingTasks.get(i);
			if(task != null){
				pauseTask(task);
				i--;
			}
		}
		
	}
	
	/**
	 * Looks only at downloading tasks, so a queued task with this info is left in the queue.
	 */
	public synchronized void pauseTask(VideoDownloadInfo info){
		for(int i = 0; i < mDownloadingTasks.size(); i++){
			VideoTask task = mDownloadingTasks.get(i);
			if(task != null && task.getVideoDownloadInfo().equals(info)){
				pauseTask(task);
				break;
			}
		}
	}
	
	/**
	 * If no urlList entry matches, the state change is not saved.
	 */
	public synchronized void pauseTask(VideoTask task){
		if(task != null){
			task.onCancelled();
			mDownloadingTasks.remove(task);
			// 2: paused
			task.setState(2);
			mPausingTasks.add(task);
			for(int i = 0 ; i < urlList.size(); i++){
				if(urlList.get(i).equals(task.getVideoDownloadInfo())){
					urlList.get(i).setState(2);
					DataMgr.getInstance().updateSetting(new Setting("Download.Info", urlList));
					return;
				}
			}
		}
	}
	
	/**
	 * Re-sends a type 2 "added" broadcast for every downloading, queued and paused task so a
	 * reopened screen can rebuild its list; finished items are not sent.
	 */
	public void reBroadcastAddAllTask(){
		
		for(int i = 0; i < mDownloadingTasks.size();i++){
			VideoTask task = mDownloadingTasks.get(i);
			broadcastAddTask(task);
		}
		for(int i=0;i<mTaskQueue.size();i++){
			VideoTask task = mTaskQueue.get(i);
			broadcastAddTask(task);
		}
		for(int i=0;i<mPausingTasks.size();i++){
			VideoTask task = mPausingTasks.get(i);
			broadcastAddTask(task);
		}
	}
	
	@Override
	public void run() {
		super.run();
		
		while(isRunning){
			try {
				// At most one task starts per three-second wake, so starting three queued tasks
				// takes about nine seconds.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Takes the task under the same lock as the screens' add, pause and delete.
			synchronized(this){
				// Returns null when the queue is empty or three tasks are already downloading.
				VideoTask task = mTaskQueue.poll();
				if(task != null){
					// 1: downloading
					task.setState(1);
					mDownloadingTasks.add(task);
					
					sendRefreshBroadCast();
					
					task.execute();
				}
			}
		}
	}

	private void sendRefreshBroadCast() {
		Intent notifyIntent = new Intent("tv.renvalio.android.peach.DownloadActivity");
		// 9: refresh
		notifyIntent.putExtra("type", 9);
		mContext.sendBroadcast(notifyIntent);
	}

    /**
     * start() may be called only once per Thread; a second call throws
     * IllegalThreadStateException, so isRunning is what callers check before calling this. The
     * thread is started before restoring so that the restored tasks' addTask finds it alive and
     * does not start it again.
     */
    public void startManage(){
    	isRunning = true;
    	start();
    	if(mTaskQueue.size()==0 && mDownloadingTasks.size() == 0 && mPausingTasks.size() == 0)
    		checkUncompleteTasks();
    	
    	// Replaces the empty finished list with the saved one, if there is one.
    	Setting files = DataMgr.getInstance().getSetting("Download.File");
    	if(files != null && files.getListValue() != null)
    		fileList = (List<VideoDownloadInfo>) files.getListValue();
    }
	
    /**
     * FIFO wrapper around a LinkedList; get(int) walks the list, so index loops over it cost O(n)
     * per step.
     */
    private class TaskQueue {
    		
		private Queue<VideoTask> taskQueue = new LinkedList<VideoTask>();
		
		public TaskQueue() {}

		/**
		 * Returns null for an index past the end, and remove(int) passes that null on to
		 * Queue.remove.
		 */
		public VideoTask get(int position){
			if(position >= size())
				return null;
			
			return ((LinkedList<VideoTask>)taskQueue).get(position);
		}
		
		/**
		 * Every enqueue, whether new, restored or continued, resets the task to state 3.
		 */
		public void offer(VideoTask task) {
			// 3: waiting for download
			task.setState(3);
			taskQueue.offer(task);
		}

		public VideoTask poll() {
			return (!taskQueue.isEmpty() && mDownloadingTasks.size() < MAX_DOWNLOAD_THREAD_COUNT)  ? taskQueue.poll() : null;
		}
		
		public boolean remove(int position){
			return taskQueue.remove(get(position));
		}
		
		public boolean remove(VideoTask task){
			return taskQueue.remove(task);
		}
		
		public int size() {
			return taskQueue.size();
		}
	}
    
}
