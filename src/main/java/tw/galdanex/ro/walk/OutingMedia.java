/*
 * Builds and manages a keepsake-card sheet for an outing. It shows an OutingCard made from JSON
 * and lets the user attach a photo through the system picker. It renders the card to a PNG in the
 * cache on the io executor, then opens a preview with save and share actions. The host activity
 * must pass its activity results to result(), which handles both the PHOTO and SAVE request codes.
 * The card, the busy flag, the generation counter and the exported file are shared between the UI
 * thread and background work. Background tasks capture generation, and main-thread callbacks drop
 * their bitmap if it has changed since.
 */
package tw.galdanex.ro.walk;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public final class OutingMedia {
  /**
   * Request codes given to startActivityForResult; result() tells the two flows apart by them.
   */
  public static final int PHOTO = 6811, SAVE = 6812;
  private final Activity activity; private final ExecutorService io; private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * busy blocks the buttons while an export or save runs. generation is bumped whenever the sheet
   * is closed or dismissed, so late callbacks can tell they are stale. exported keeps the last PNG
   * for the pre-Q SAVE result.
   */
  private OutingCard card; private Dialog dialog, preview; private File exported; private boolean busy; private int generation;
  public OutingMedia(Activity activity, ExecutorService io){this.activity=activity;this.io=io;}
  private LinearLayout column(){LinearLayout body=new LinearLayout(activity);body.setOrientation(LinearLayout.VERTICAL);return body;}
  /**
   * Clicks are ignored while busy is set, so a double tap cannot start a second export or save.
   */
  private Button button(LinearLayout body,String text,boolean primary,Runnable action){Button button=AdventureUi.button(activity,text,primary);button.setOnClickListener(v->{if(!busy)action.run();});body.addView(button);return button;}
  /**
   * Calling close() first discards any earlier card and dialogs and bumps generation before the
   * new sheet is built.
   */
  public void open(JSONObject data){close();card=new OutingCard(activity,data);LinearLayout body=column();body.addView(card);body.addView(AdventureUi.text(activity,"可放一張這趟的照片；不選照片也有完整風景。照片只用於手機上的紀念卡。",13,-5850173,false));
    button(body,"加入紀念照片",false,()->{try{activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"),PHOTO);}catch(Exception e){toast("無法開啟相片選擇器。");}});
    button(body,"移除照片 · 恢復風景",false,()->{if(card!=null){card.photo=null;card.invalidate();}});
    button(body,"產生完整圖片 · 預覽／儲存／分享",true,this::export);
    // The listener acts only if d is still the current dialog, so a sheet replaced by a later
    // open() cannot null out the new card.
    dialog=AdventureUi.sheet(activity,"結伴紀念卡",body);dialog.setOnDismissListener(d->{if(d==dialog){generation++;card=null;}});}
  /**
   * Bumping generation before dismissing makes pending photo decodes and exports recycle their
   * bitmaps when they arrive.
   */
  public void close(){generation++;if(dialog!=null)dialog.dismiss();if(preview!=null)preview.dismiss();dialog=preview=null;card=null;}
  /**
   * The card is rendered on the calling thread; OutOfMemoryError is caught as well, because a
   * full-size card bitmap can be large.
   */
  private void export(){if(card==null||busy)return;final Bitmap bitmap;try{bitmap=card.export();}catch(Exception|OutOfMemoryError e){toast("圖片暫時無法產生。");return;}
    // Only the PNG write runs on io, under a millisecond-stamped name so each export gets a fresh
    // file. Back on main, busy is cleared on both paths, and the bitmap is recycled instead of
    // previewed if the activity is gone or the sheet was closed meanwhile.
    busy=true;int g=generation;io.execute(()->{try{File folder=new File(activity.getCacheDir(),"dailycards");File file;if(folder.isDirectory()||folder.mkdirs()){file=new File(folder,"card_"+System.currentTimeMillis()+"_14.png");try(OutputStream stream=new FileOutputStream(file)){if(!bitmap.compress(Bitmap.CompressFormat.PNG,100,stream))throw new IOException();}}else throw new IOException();main.post(()->{busy=false;if(activity.isDestroyed()||g!=generation)bitmap.recycle();else{exported=file;preview(bitmap,file);}});}catch(Exception e){bitmap.recycle();main.post(()->{busy=false;toast("無法儲存圖片，請確認手機空間。");});}});}
  /**
   * The preview shows the bitmap already in memory rather than decoding the PNG again; both
   * buttons act on the file that export wrote.
   */
  private void preview(Bitmap bitmap,File file){LinearLayout body=column();ImageView image=new ImageView(activity);image.setImageBitmap(bitmap);image.setAdjustViewBounds(true);body.addView(image);
    button(body,"儲存完整圖片",true,()->save(file));
    // The URI is built from the package name and the file name only, not its path; the read-grant
    // flag together with setClipData lets the chosen app open it.
    button(body,"分享完整圖片",false,()->{Uri uri=Uri.parse("content://"+activity.getPackageName()+".dailycards/cards/"+file.getName());Intent intent=new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);intent.setClipData(ClipData.newRawUri("結伴紀念卡",uri));try{activity.startActivity(Intent.createChooser(intent,"分享結伴紀念卡"));}catch(Exception e){toast("無法開啟分享，請先儲存。");}});
    // Only one preview sheet is kept; an earlier one is dismissed before it is replaced.
    if(preview!=null)preview.dismiss();preview=AdventureUi.sheet(activity,"完整結伴紀念卡",body);}
  // Below API 29 the user picks a location; otherwise the card is written into MediaStore directly.
  private void save(File file){exported=file;if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q){try{activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/png").putExtra(Intent.EXTRA_TITLE,"山境健行_結伴紀念.png"),SAVE);}catch(Exception e){toast("無法開啟儲存位置。");}return;}busy=true;io.execute(()->{Uri uri=null;try{ContentValues values=new ContentValues();values.put(MediaStore.MediaColumns.DISPLAY_NAME,"山境健行_結伴_"+System.currentTimeMillis()+".png");values.put(MediaStore.MediaColumns.MIME_TYPE,"image/png");values.put(MediaStore.Images.Media.RELATIVE_PATH,"Pictures/GaldanexWalk");values.put(MediaStore.MediaColumns.IS_PENDING,1);uri=activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);if(uri==null)throw new IOException();try(InputStream input=new FileInputStream(file);OutputStream output=activity.getContentResolver().openOutputStream(uri)){copy(input,output);}values=new ContentValues();values.put(MediaStore.MediaColumns.IS_PENDING,0);activity.getContentResolver().update(uri,values,null,null);main.post(()->{busy=false;toast("結伴紀念卡已存入相簿。");});}catch(Exception e){if(uri!=null){try{activity.getContentResolver().delete(uri,null,null);}catch(Exception ignored){}}main.post(()->{busy=false;toast("尚未儲存，請確認手機空間。");});}});}
  /**
   * Cancelled picks and results without a URI are ignored for both request codes.
   */
  public void result(int request,int result,Intent data){ if(result!=Activity.RESULT_OK||data==null||data.getData()==null)return; Uri uri=data.getData();
    // Copies the cached PNG into the document the user just created. source is captured first, so
    // a later export cannot change which file this copy reads.
    if(request==SAVE&&exported!=null){File source=exported;io.execute(()->{try(InputStream input=new FileInputStream(source);OutputStream output=activity.getContentResolver().openOutputStream(uri)){copy(input,output);main.post(()->toast("結伴紀念卡已儲存。"));}catch(Exception e){main.post(()->toast("圖片尚未儲存。"));}});return;}
    // The photo's longest side is capped at 1600. On P and later the target size is scaled, e.g.
    // 4000×3000 gives scale 0.4 and 1600×1200; the software allocator keeps it from being a
    // hardware bitmap. Earlier versions read the bounds first, then double inSampleSize: for 4000,
    // 4000/2=2000 is still over 1600, so the sample becomes 4 and the result is 1000×750. The
    // bitmap is kept only if the sheet and card are still current.
    if(request!=PHOTO||card==null)return;int g=generation;io.execute(()->{try{final Bitmap decoded;if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){decoded=ImageDecoder.decodeBitmap(ImageDecoder.createSource(activity.getContentResolver(),uri),(decoder,info,source)->{int width=info.getSize().getWidth(),height=info.getSize().getHeight();float scale=Math.min(1f,1600f/Math.max(width,height));decoder.setTargetSize(Math.max(1,(int)(width*scale)),Math.max(1,(int)(height*scale)));decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);});}else{BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;try(InputStream input=activity.getContentResolver().openInputStream(uri)){BitmapFactory.decodeStream(input,null,bounds);}bounds.inSampleSize=1;while(Math.max(bounds.outWidth,bounds.outHeight)/bounds.inSampleSize>1600)bounds.inSampleSize*=2;bounds.inJustDecodeBounds=false;try(InputStream input=activity.getContentResolver().openInputStream(uri)){decoded=BitmapFactory.decodeStream(input,null,bounds);}}if(decoded==null)throw new IOException();main.post(()->{if(activity.isDestroyed()||g!=generation||card==null)decoded.recycle();else{card.photo=decoded;card.invalidate();}});}catch(Exception|OutOfMemoryError e){main.post(()->toast("這張照片暫時無法讀取，請換一張。"));}});} 
  /**
   * Null streams, such as a null result from the content resolver, become an IOException; the data
   * is copied in 32 KB chunks until read returns -1.
   */
  private static void copy(InputStream input,OutputStream output)throws IOException{if(input==null||output==null)throw new IOException();byte[] buffer=new byte[32768];int count;while((count=input.read(buffer))!=-1)output.write(buffer,0,count);} 
  /**
   * Background callbacks can land after the activity is destroyed, so toasts are skipped in that
   * case.
   */
  private void toast(String message){if(!activity.isDestroyed())Toast.makeText(activity,message,Toast.LENGTH_LONG).show();}
}
