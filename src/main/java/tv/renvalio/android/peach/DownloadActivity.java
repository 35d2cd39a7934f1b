/*
 * Lists downloads from `DownloadManager` and lets the user pause, resume, play or delete them,
 * with a line of storage figures kept current. A tap on a row is routed by edit mode and then by
 * the entry's state. The state changes go to the download service as intents carrying a type code
 * and the `VideoDownloadInfo`. Finished entries are played from their .mp4 segment files, sorted
 * by section number. A receiver, registered in `init` and unregistered in `onDestroy`, applies the
 * service's add, progress, completion and refresh broadcasts to the adapter.
 */
package tv.renvalio.android.peach;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.app.VideoPlayerActivity;
import tv.renvalio.android.data.VideoDownloadInfo;
import tv.renvalio.android.misc.StorageUtils;
import tv.renvalio.android.peach.download.DownloadManager;
import tv.renvalio.android.peach.widget.DownloadingAdapter;

/**
 * 本地缓存和下载管理类
 * 
 */
public class DownloadActivity extends BaseActivity {
	private ListView downloadList;
	private DownloadingAdapter downAdapter;
	private TextView editBtn, prompt, memoryInfo;
	/**
	 * Mirrors the adapter's edit flag; item taps check it before any state handling.
	 */
	private boolean isEdit = false;
	private DownloadReceiver mReceiver;

	private void bindListener() {
		// The label shows the action the next press performs, so it is the opposite of the mode
		// just entered.
		editBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEdit) {
					editBtn.setText("编辑");
					downAdapter.setEdit(false);
				} else {
					editBtn.setText("完成");
					downAdapter.setEdit(true);
				}
				isEdit = !isEdit;
			}
		});

		findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		downloadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// The adapter must tag each row view with its info under `R.id.Url`; the position
				// is kept for removal inside the dialog callback.
				final VideoDownloadInfo info = (VideoDownloadInfo) view.getTag(R.id.Url);
				// 处理编辑状态
				if (isEdit) {
					String title = "";
					// State 4 is the finished case handled below, so a finished entry is described
					// as a local cache rather than a task.
					if (info.getState() != 4) {
						title = "确定删除当前任务？";
					} else {
						title = "确定删除本地缓存？";
					}
					new AlertDialog.Builder(DownloadActivity.this).setTitle("温馨提示").setMessage(title)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The row is removed first so the list updates at once, then
									// the service is told to drop the task.
									downAdapter.removeItem(position);
									Intent intent = new Intent("tv.renvalio.android.peach.korean.download.service").setPackage(getPackageName());

									intent.putExtra("type", 6);// 删除任务
									intent.putExtra("videoDownloadInfo", info);
									startService(intent);
									// Files are matched in the shared storage directory by title;
									// if the path is not a directory, nothing is deleted and the
									// figures are not recomputed.
									File file = new File(StorageUtils.getPath(getApplicationContext()));
									if (file.isDirectory()) {
										File[] files = file.listFiles(new FileFilter() {
											@Override
											public boolean accept(File pathname) {
												// This matches the download's own files, title or
												// title-N, finished (.mp4) or partial (.hh), so all
												// segments of the download are deleted.
												if (pathname.getName().matches(Pattern.quote(info.getTitle()) + "(-\\d+)?\\.(mp4|hh)"))
													return true;
												else
													return false;
											}
										});
										for (int i = 0; i < files.length; i++) {
											files[i].delete();
										}
										// Recomputed after deletion so the local video size and
										// free space reflect the removed files.
										calcuMemory();
									}
								}
							}).setNegativeButton("不，谢谢", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).create().show();
					// Edit mode consumes the tap, so it never also toggles or plays the entry.
					return;
				}

				// 根据状态
				int state = info.getState();
				// The row's holder is updated in place, so the icon and status change without
				// refreshing the whole list.
				DownloadingAdapter.ViewHolder holder = (DownloadingAdapter.ViewHolder) view.getTag(R.id.List);
				switch (state) {
				case 2:// 暂停--》start
					// The state is set on both the adapter's entry and the info sent to the
					// service, keeping the list and the service in step.
					downAdapter.getData().get(position).setState(1);
					Intent returnIntent = new Intent("tv.renvalio.android.peach.korean.download.service").setPackage(getPackageName());
					returnIntent.putExtra("type", 5);// 开始
					info.setState(1);// 当前缓冲
					returnIntent.putExtra("videoDownloadInfo", info);
					startService(returnIntent);
					holder.icon.setImageResource(R.drawable.icon_pause);
					// Swaps only the status words inside the existing label; a label without them
					// is left unchanged.
					holder.info.setText(holder.info.getText().toString().replace("任务暂停", "正在下载"));

					break;
				case 1:// 下载--》pause
					downAdapter.getData().get(position).setState(2);
					Intent pauseIntent = new Intent("tv.renvalio.android.peach.korean.download.service").setPackage(getPackageName());
					pauseIntent.putExtra("type", 4);// 暂停
					info.setState(2);// 暂停
					pauseIntent.putExtra("videoDownloadInfo", info);
					startService(pauseIntent);
					holder.info.setText(holder.info.getText().toString().replace("正在下载", "任务暂停"));
					holder.icon.setImageResource(R.drawable.icon_download);
					break;
				// Only finished entries play; states not listed here make a tap do nothing.
				case 4:
					// 打开本地播放器
					File file = new File(StorageUtils.getPath(getApplicationContext()));
					if (file.isDirectory()) {
						File[] files = file.listFiles(new FileFilter() {
							@Override
							public boolean accept(File pathname) {
								// Only this download's .mp4 segments, title or title-N, are played.
								if (pathname.getName().matches(Pattern.quote(info.getTitle()) + "(-\\d+)?\\.mp4"))
									return true;
								else
									return false;
							}
						});
						String[] uriStr = new String[files.length]; 
						for (int i = 0; i < files.length; i++) {
							uriStr[i] = Uri.fromFile(files[i]).toString();
						}
						if(uriStr.length > 0){
							if(uriStr.length > 1) {
								// Sorting by section number plays "Show-2.mp4" before
								// "Show-10.mp4", which a plain string sort would reverse.
								Arrays.sort(uriStr, new SectionNumberComparator());
							}
							Intent i = new Intent(DownloadActivity.this, VideoPlayerActivity.class);
							i.putExtra("videoPageUrl", info.getWebUrl());
							// The first segment starts playback and the whole sorted array lets
							// the player continue through the rest.
							i.putExtra("videoPlayUrl", uriStr[0]);
							i.putExtra("videoPlayUris", uriStr);	// 为播放器提供Uri信息
							i.putExtra("title", info.getTitle());
							startActivity(i);
						}else{
							// A finished entry with no .mp4 left is treated as broken: it is
							// removed by object rather than position and the service deletes the
							// task.
							Toast.makeText(DownloadActivity.this, "视频源文件损坏或不完整", Toast.LENGTH_SHORT).show();
							downAdapter.removeItem(info);
							Intent intent = new Intent("tv.renvalio.android.peach.korean.download.service").setPackage(getPackageName());
							intent.putExtra("type", 6);// 删除任务
							intent.putExtra("videoDownloadInfo", info);
							startService(intent);
						}
					}
					break;
				}
			}
		});
	}

	/**
	 * The action must match the one the download service broadcasts; registration happens once per
	 * activity instance.
	 */
	private void bindReceiver() {
		mReceiver = new DownloadReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("tv.renvalio.android.peach.DownloadActivity");
		registerReceiver(mReceiver, filter);
	}

	/**
	 * Builds one line from three figures: total card size, the size of the download directory, and
	 * available card space.
	 */
	private void calcuMemory() {
		File file = new File(StorageUtils.getPath(getApplicationContext()));
		StringBuilder sb = new StringBuilder();
		sb.append(" 总容量 ").append(StorageUtils.size(StorageUtils.getSDTotalSize(), "0MB"));
		sb.append("   本地视频 ").append(StorageUtils.size(StorageUtils.getDirSize(file), "0MB"));
		sb.append("   剩余空间 ").append(StorageUtils.size(StorageUtils.getSDAvailableSize(), "0MB"));
		memoryInfo.setText(sb.toString());
	}

	private void init() {
		memoryInfo = (TextView) findViewById(R.id.memory_info_text);
		editBtn = (TextView) findViewById(R.id.EditBtn);
		prompt = (TextView) findViewById(R.id.Prompt);
		downloadList = (ListView) findViewById(R.id.List);
		List<VideoDownloadInfo> infoData = DownloadManager.getDownloadInfo();

		downAdapter = new DownloadingAdapter(this, infoData, downloadList);

		downloadList.setAdapter(downAdapter);
		// An empty or null list hides the ListView and shows the prompt instead; the adapter is
		// still set.
		if (infoData == null || infoData.size() == 0) {
			downloadList.setVisibility(View.GONE);
			prompt.setVisibility(View.VISIBLE);
			prompt.setText("请找到你喜欢的影片，尽情点击下载吧");
		}

		bindListener();
		// Listeners and the receiver are bound only after every view and the adapter exist, since
		// their callbacks use them.
		bindReceiver();
		calcuMemory();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_layout);
		init();
	}

	@Override
	protected void onDestroy() {
		// `mReceiver` is always set by `init` in `onCreate`, so it is registered before this runs.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	private class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction().equals("tv.renvalio.android.peach.DownloadActivity")) {
				// A missing type gives -1, which falls to the default branch and is ignored.
				int type = intent.getIntExtra("type", -1);
				switch (type) {
				case 2:// 添加完成
					VideoDownloadInfo new_info = (VideoDownloadInfo) intent.getExtras().getSerializable("videoDownloadInfo");
					if (null != downAdapter) {
						downAdapter.addItem(new_info);
					}
					break;
				case 7:// 显示进度
					VideoDownloadInfo down_info = (VideoDownloadInfo) intent.getExtras().getSerializable("videoDownloadInfo");
					if (null != downAdapter) {
						downAdapter.updateItem(down_info);
					}
					break;
				case 8:// 下载完毕
					VideoDownloadInfo info = (VideoDownloadInfo) intent.getExtras().getSerializable("videoDownloadInfo");
					// Completion changes the directory's size, so the figures are refreshed before
					// the row is marked complete.
					calcuMemory();
					if (null != downAdapter) {
						downAdapter.completeItem(info);
					}
					break;
				case 9:// 更新全部
					if (null != downAdapter) {
						downAdapter.notifyDataSetChanged();
					}
					break;
				default:
					break;
				}
			}
		}
	}
	
	private class SectionNumberComparator implements Comparator<String> {
		@Override
		public int compare(String lhs, String rhs) {
			int l, r, result = 0;
			try {
				l = Integer.parseInt(lhs.substring(lhs.lastIndexOf("-") + 1, lhs.lastIndexOf(".")));
				r = Integer.parseInt(rhs.substring(rhs.lastIndexOf("-") + 1, rhs.lastIndexOf(".")));
				// If either name lacks a number there, such as "Show.mp4" or "A-B.mp4", parsing
				// fails and the pair compares as equal (0).
				result = l - r;
			} catch (NumberFormatException e) {
			}
			return result;
		}
	}
	
}
