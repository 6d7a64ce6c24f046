/*
 * Runs an image search screen: a keyword box and three filter spinners build a query string, and a
 * background task fetches JSON results from base_url and appends them to imageList, which an
 * ImageAdapter shows in listView. A footer button fetches the next block of eight results with the
 * same keyword. Tapping a row opens a dialog with the thumbnail, a full-size view in a WebView,
 * and a download into the ImageFinder folder on external storage through DownloadManager. A
 * broadcast receiver, registered only between onResume and onPause, reports how the last queued
 * download ended.
 */
package ralrono.imagefinder;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHome extends Fragment implements OnClickListener {

	ListView listView;
	ImageAdapter adapter;
	ArrayList<Image> imageList;
	private Button btnSearch;
	private Button btnDownload;
	private Button btnFullSize;
	private EditText edKeyword;
	private Spinner spinnerSize;
	/**
	 * page counts the blocks of results fetched for the current keyword, and start is the matching
	 * result offset, always page*8.
	 */
	private int page=0;
	private int start=0;
	private String load_image = "";
	private String keyword = "";
	private String url = "";
	/**
	 * Each filter holds a ready-made query fragment such as "&imgsz=large", or an empty string
	 * when its spinner is on the first "All" entry, so the URL builders can append all three
	 * fragments unconditionally.
	 */
	private String PilihSize="";
	private String PilihColor="";
	private String PilihType="";
	private Spinner spinnerColor;
	private Spinner spinnerType;
	 /**
	  * The spinner position is used directly as an index into these arrays, so their order must
	  * match the adapters built from them, with the "All" entry at index 0.
	  */
	 private String [] size= {"All Size","icon","small","medium","large","xlarge","huge","xxlarge"};
	 private String [] colors={"All Color", "black","blue","brown","gray","green","orange","pink","purple","red","teal","white","yellow"};
	 private String [] type= {"All Type","jpg","png","gif","bmp"};
 private WebView webViewDetail,webViewFull;
 private ProgressBar progressFull;
 private InterstitialAd mInterstitialAd;
 DownloadManager dManager;
 /**
  * Id of the most recently queued download; downloadReceiver queries only this id, so an earlier
  * download that finishes after a newer one was queued is not reported.
  */
 long did;
 private String base_url="https://ajax.googleapis.com/ajax/services/search/images?v=1.0";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		// A stored "base_url" preference replaces the built-in endpoint; query parameters are
		// appended to it, so it must already hold a "?" with at least one parameter.
		base_url = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("base_url", base_url);
		 imageList = new ArrayList<Image>();
		 btnSearch = (Button) view.findViewById(R.id.btnSearch);
		 edKeyword = (EditText) view.findViewById(R.id.edKeyword);
		 btnSearch.setOnClickListener(this);
		listView = (ListView) view.findViewById(R.id.listView);
		
		spinnerSize = (Spinner) view.findViewById(R.id.spinnerSize);
	      ArrayAdapter<String> spinnerSizeArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,size);
	      spinnerSizeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	      spinnerSize.setAdapter(spinnerSizeArrayAdapter);
		
		 spinnerColor = (Spinner) view.findViewById(R.id.spinnerColor);
	      ArrayAdapter<String> spinnerColorArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,colors);
	      spinnerColorArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	      spinnerColor.setAdapter(spinnerColorArrayAdapter);
	      
		 spinnerType = (Spinner) view.findViewById(R.id.spinnerType);
	      ArrayAdapter<String> spinnerTypeArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,type);
	      spinnerTypeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	      spinnerType.setAdapter(spinnerTypeArrayAdapter);
	      spinnerSize.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Position 0 clears the filter; otherwise, for example, position 3 gives
				// "&imgsz=medium".
				if (position==0){
					PilihSize="";
				} else {
					PilihSize="&imgsz="+size[position];
				}
			}
				public void onNothingSelected(AdapterView<?>arg0) {
				}
	    
	      });
	      spinnerColor.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				if (position==0){
					PilihColor="";
				} else {
					PilihColor="&imgcolor="+colors[position];
				}
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	      spinnerType.setOnItemSelectedListener(new OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
					if (position==0){
						PilihType="";
					} else {
						PilihType="&as_filetype="+type[position];
					}
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});

		
	    	// Added as a list footer, so it sits below the last result and grows the same
	    	// imageList instead of replacing it.
	    	Button btnLoadMore = new Button(getActivity());
			btnLoadMore.setText("Load More.....");
			listView.addFooterView(btnLoadMore);

			btnLoadMore.setOnClickListener(new OnClickListener() {
			        @Override 
			        public void onClick(View v) { 
			           int currentPos = listView.getFirstVisiblePosition();
			           page++;
			           // After the first search page is 0, so one click gives page 1 and start 8,
			           // the next gives page 2 and start 16. The filters are read at click time,
			           // so changing a spinner between clicks changes later blocks.
			           start=page*8;
			           url="&q="+keyword;
			           url=url+"&start="+String.valueOf(start);
			           url=url+"&rsz=8"+PilihSize+PilihColor+PilihType;
			   	       url=url+"&userip=INSERT-USER-IP";
			      new JSONAsyncTask().execute(base_url+url);
			      // The adapter field is assigned here on the main thread, before the task's
			      // onPostExecute can run, so the notifyDataSetChanged call there finds it set.
			      adapter = new ImageAdapter(getActivity(),R.layout.listview_layout,
			      	      imageList);
			      listView.setAdapter(adapter);
			      // A new adapter resets the scroll, so the list is moved back to one row past
			      // where it was.
			      listView.setSelectionFromTop(currentPos+1,0);
			        }
			});
			

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> listView, View selectedView, int pos, long id) { 
				
					// get selected Image from the list
					final Image selectedImage = (Image) listView.getAdapter().getItem(pos);
					Dialog mydialogdetail = new Dialog(getActivity());
					mydialogdetail.setContentView(R.layout.dialog_detail);
					// The dialog title shows the pixel size taken from the result, such as
					// "640x480".
					mydialogdetail.setTitle(selectedImage.getWidth()+"x"+selectedImage.getHeight());
					mydialogdetail.show();
					webViewDetail= (WebView) mydialogdetail.findViewById(R.id.webViewDetail);
					String head ="<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
					// The thumbnail is wrapped in minimal HTML and loaded as data, with no base
					// URL.
					load_image ="<center><img src=\""+ selectedImage.getTbUrl()+"\"></center>";
					webViewDetail.loadData(head+load_image,"text/html; charset=UTF-8", null);  
					btnDownload = (Button) mydialogdetail.findViewById(R.id.btnDownload);
					btnFullSize = (Button) mydialogdetail.findViewById(R.id.btnFull);
					btnFullSize.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The full-size image opens in a full-screen dialog as a web page, and
							// the progress bar stays visible until onPageFinished hides it.
							Dialog fulldialog = new Dialog(getActivity(),android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
							fulldialog.setContentView(R.layout.dialog_full);
							progressFull = (ProgressBar) fulldialog.findViewById(R.id.progressBarFull);
							progressFull.setVisibility(View.VISIBLE);
							fulldialog.show();
							webViewFull= (WebView) fulldialog.findViewById(R.id.webViewFull);
							webViewFull.getSettings().setJavaScriptEnabled(true);
							webViewFull.loadUrl(selectedImage.getUrl());
							webViewFull.setWebViewClient(new WebViewClient() {
							       public void onPageFinished(WebView view, String url) {
							  
										progressFull.setVisibility(View.INVISIBLE);
							    	}
							});
							
						}
					});

					btnDownload.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							dManager=(DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
							String link = selectedImage.getUrl();
							if (!link.equals("")) {
							    try {
							    // The file name is the last path segment, URL-decoded; for example
							    // ".../cat%20pic.jpg" gives "cat pic.jpg". Decoding can bring back
							    // "/" or "\", so the next line keeps only what follows the last of
							    // them.
							    String file = Uri.decode(link.substring(link.lastIndexOf("/") + 1));
							    file = file.substring(Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\')) + 1);
							    File folder = new File(Environment.getExternalStorageDirectory(), "ImageFinder");
							    File target = new File(folder, file);
							    // The target must resolve to a child of the folder. A name of ".."
							    // resolves above it, and an empty name from a link ending in "/"
							    // resolves to the folder itself; both throw here and end in the
							    // "Download failed" toast.
							    if (!target.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
							        throw new IOException("Invalid file name: " + file);
							    }
							    DownloadManager.Request request =
							    new DownloadManager.Request(Uri.parse(link));
							    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
							    request.setDescription("Download " + file + " from " + link);
							    request.setTitle("DownloadManager");
							    request.setDestinationUri(Uri.fromFile(target));

							    did = dManager.enqueue(request);
							    } catch (Exception e) { Toast.makeText(getActivity(), "Download failed", Toast.LENGTH_SHORT).show(); }
							}
							 // The interstitial ad is loaded on every download click, including
							 // failed or skipped ones, and is shown as soon as it has loaded.
							 mInterstitialAd = new InterstitialAd(getActivity());
							 mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
							 AdRequest adRequestInter = new AdRequest.Builder().build();
							 mInterstitialAd.setAdListener(new AdListener() {
								    public void onAdLoaded() {
							          // Show when loaded
								    	 mInterstitialAd.show();
								    }
								});
							 mInterstitialAd.loadAd(adRequestInter);
						}
					});
					
					
				}
			});
			
		
		return view;
	}
	
	private BroadcastReceiver downloadReceiver=new BroadcastReceiver() {
		  public void onReceive(Context context, Intent intent) {
		    // nothing of ours was enqueued yet
		    if (dManager == null) {
		      return;
		    }
		    // Only the row for did is looked at, whatever download the broadcast was about.
		    DownloadManager.Query q=new DownloadManager.Query();
		    q.setFilterById(did);

		    Cursor c=dManager.query(q);

		    if (c.moveToFirst()) {
		      int status=c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

		    	  // For any status other than success or failure, dialogText stays empty and the
		    	  // toast carries no text.
		    	  String dialogText = "";
					switch (status) {
					case DownloadManager.STATUS_SUCCESSFUL:
						dialogText = "Download successful";
						break;

					case DownloadManager.STATUS_FAILED:
						dialogText = "Download failed";
						break;

					}
					Toast.makeText(getActivity(), dialogText, Toast.LENGTH_SHORT)
					.show();
		    }
		    c.close();
		  }
		};

		@Override
		public void onResume() {
		   super.onResume();
		   
		    // Registered on resume and removed on pause, so downloads finishing while the fragment
		    // is paused produce no toast.
		    IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		    getActivity().registerReceiver(downloadReceiver, intentFilter);

		}

		@Override
		public void onPause() {
		    super.onPause();
		    getActivity().unregisterReceiver(downloadReceiver);
		}

		private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
			ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				dialog = new ProgressDialog(getActivity());
				dialog.setMessage("Loading image, please wait");
				dialog.show();
				dialog.setCancelable(false);

			}

			ImageView bmImage;

			public DownloadImageTask(ImageView bmImage) {
				this.bmImage = bmImage;
			}

			/**
			 * On any error the exception is logged and null is returned, so onPostExecute clears
			 * the image instead of setting one.
			 */
			protected Bitmap doInBackground(String... urls) {
				String urldisplay = urls[0];
				Bitmap bitmap = null;
				try {
					InputStream in = new URL(urldisplay).openStream();
					bitmap = BitmapFactory.decodeStream(in);
				} catch (Exception e) {
					Log.e("Error", e.getMessage());
					e.printStackTrace();
				}
				return bitmap;
			}

			protected void onPostExecute(Bitmap result) {
				bmImage.setImageBitmap(result);
				// The progress dialog is closed only here, after the bitmap is set, because it was
				// made non-cancelable.
				dialog.cancel();
			}
		}

		class JSONAsyncTask extends AsyncTask<String, Void, Boolean> {

			ProgressDialog dialog;
			/**
			 * Results are collected on the worker thread in this private list and handed to
			 * imageList only in onPostExecute on the main thread, so the list the adapter reads is
			 * never changed off the main thread.
			 */
			ArrayList<Image> found = new ArrayList<Image>();

			@Override
			protected void onPreExecute() {

				super.onPreExecute();
	            
				dialog = new ProgressDialog(getActivity());
				dialog.setMessage("Loading, please wait");
				dialog.setTitle("Connecting server");
				dialog.show();
				dialog.setCancelable(false);

			}

			@Override
			protected Boolean doInBackground(String... urls) {
				try {

					HttpGet httpget = new HttpGet(urls[0]);
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response = httpclient.execute(httpget);
                    
					// A status other than 200 falls through to return false without parsing. A
					// response without responseData.results throws JSONException and also ends in
					// false.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String server_response = EntityUtils.toString(response
								.getEntity());

						JSONObject jsonObject = new JSONObject(server_response);
					    JSONArray jsonArray_results = jsonObject.getJSONObject("responseData").getJSONArray("results");
						

						for (int i = 0; i < jsonArray_results.length(); i++) {
							JSONObject obj_res = jsonArray_results
									.getJSONObject(i);
							Image image = new Image();

							image.setTitle((obj_res
									.getString("titleNoFormatting")));
							image.setWidth((obj_res
									.getString("width")));
							image.setHeight((obj_res
									.getString("height")));
							image.setUrl((obj_res
									.getString("url")));
							image.setTbUrl((obj_res
									.getString("tbUrl")));

						found.add(image);
						}
						return true;
					}

				} catch (ParseException e1) {
					e1.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return false;
			}

			protected void onPostExecute(Boolean result) {
				dialog.cancel();
				// found is merged even when result is false, so the entries parsed before a JSON
				// error still show up next to the failure toast.
				imageList.addAll(found);
				adapter.notifyDataSetChanged();
				if (result == false)
					Toast.makeText(getActivity(), "Loading failed. Check your internet connection.... ",
							Toast.LENGTH_LONG).show();

			}

		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.btnSearch:

              keyword  = edKeyword.getText().toString();
			  // Spaces become dashes and doubled dashes are collapsed before encoding; for example
			  // "red  car" becomes "red--car", then "red-car".
			  keyword = keyword.replace(" ", "-");
			  keyword = Uri.encode(keyword.replace("--", "-"));
			  page=0;
			  start=page*8;
			  url="&q="+keyword;
	       	  url=url+"&start="+String.valueOf(start);
	          url=url+"&rsz=8"+PilihSize+PilihColor+PilihType;
			  url=url+"&userip=INSERT-USER-IP";
			  // A new search discards earlier results and restarts paging at offset 0, while Load
			  // More reuses the keyword stored here.
			  imageList.clear();
		      new JSONAsyncTask().execute(base_url+url);
		      adapter = new ImageAdapter(getActivity(),R.layout.listview_layout,
		      	      imageList);
		      listView.setAdapter(adapter);
				break;
			}
		}

}
