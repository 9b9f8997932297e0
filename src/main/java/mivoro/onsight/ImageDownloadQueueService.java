/*
 * Runs a background loop that polls a stored queue of image downloads, fetches each image to local
 * storage, and removes entries that finish, are skipped or fail twice. onCreate starts the loop.
 * DownloadTask sleeps, reads the queue, checks connectivity, picks the next sleep length and
 * passes the list to downloadImages, which calls downloadImage for each entry and sends progress
 * to listeners. Listeners register through the binder stub returned by onBind, so every access to
 * the listener list is locked across binder and worker threads. A successful download sends a
 * local broadcast for product and category images, and when the loop exits the service stops
 * itself.
 */
package mivoro.onsight;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StatFs;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mivoro.onsight.db.OnSightDbRepository;
import mivoro.onsight.models.DownloadQueue;
import mivoro.onsight.services.AppConfiguration;
import mivoro.onsight.services.DeviceConnectivityHelper;

public class ImageDownloadQueueService extends Service{
    /**
     * Index that downloadImages starts from; it stays 0 in this class, so each pass walks the
     * whole list.
     */
    int listPosition = 0;
    /**
     * Delay before each queue check; it is set again on every pass according to connectivity and
     * queue size.
     */
    long sleepInterval = AppConfiguration.DefaultImageDownloadServiceShortSleep;
    long availableDiskSpace = 0L;
    /**
     * Cleared by downloadImage when free space is too small; downloadImages stops the current pass
     * when it sees this.
     */
    private boolean diskSpaceAvailable = true;
    private boolean loop;
    private DownloadTask downloadTask;
    private final Object latestResultLock = new Object();
    private final List<ImageDownloadUpdateListener> listeners = new ArrayList<ImageDownloadUpdateListener>();

    private ImageDownloadUpdate latestSearchResult = new ImageDownloadUpdate();

    @Override
    public void onCreate() {
        super.onCreate();
        startLoop();
    }

    public void downloadImages(List<DownloadQueue> downloads){
        int len = downloads.size();

        // Sends progress before each item. With three entries the updates are (3,1), (3,2), (3,3),
        // then the final (3,3) below.
        for(int i = listPosition;i < len;i++) {
            DownloadQueue download = downloads.get(i);
            notifyListeners(new ImageDownloadUpdate(len, i+1));

            downloadImage(download);
            // The longer disk-space delay covers only the next sleep, because the loop sets
            // sleepInterval again after it reads the queue.
            if(!diskSpaceAvailable){
                sleepInterval = AppConfiguration.DiskSpaceDelay;
                break;
            }
        }

        // Sent even after a break, so listeners always see the pass end at length of length.
        notifyListeners(new ImageDownloadUpdate(len, len));
    }

    public void notifyListeners(ImageDownloadUpdate update) {
        // Binder threads add and remove listeners while this runs on the worker thread, so both
        // sides share this lock.
        synchronized (listeners) {
            for (ImageDownloadUpdateListener listener : listeners) {
                // A listener that fails is logged and skipped, and the remaining listeners are
                // still notified.
                try {
                    listener.handleImageDownloadUpdated(update);
                } catch (RemoteException e) {
                    Log.e("ImageDownloadSync", "Failed to notify listener " + listener, e);
                }
            }
        }
    }

    public void downloadImage(DownloadQueue download){

        try{

            Log.d("ImageDownloadSync", String.format("Starting download of image %s", download.url));
            // The asset name is the last path segment, so a/b/chair.png gives chair.png. A name
            // with no dot after its first character is removed from the queue below without a
            // download.
            String[] urlParts = download.url.split("/");
            String assetName = urlParts[urlParts.length-1];

            if(assetName.indexOf(".") > 0){
                Log.d("ImageDownloadSync", String.format("Processing image %s from url %s", assetName, download.url));

                long assetSize = 0;
                boolean fileExists = false;
                URLConnection ucon = null;
                URL url = new URL(download.url);

                // The first attempt asks the server for a resized JPEG through query parameters;
                // after one failure the plain URL is used.
                if(download.retryCount == 0){
                    url = new URL(download.url + "?format=jpg&width=1024&quality=90&ignoreicc=true");
                }
                
                Log.d("ImageDownloadSync", String.format("Opening connection to %s to check size", download.url));
                ucon = url.openConnection();
                // Reading the headers connects, and ucon is reused for the body below, so the size
                // check and the download share one connection.
                Map respFields = ucon.getHeaderFields();
                List<String> contentLength = null;
                String strContentLength = "";

                if (respFields != null) {
                    contentLength = (List<String>) respFields.get("content-Length");
                } else {
                    // Without a header map, a fixed fallback size is used instead.
                    contentLength = new ArrayList<>();
                    contentLength.add("21545");
                }

                // When no length value is found, assetSize stays 0.
                if (contentLength != null && !contentLength.isEmpty()) {
                    strContentLength = contentLength.get(0);
                    if (strContentLength != null) {
                        assetSize = Long.parseLong(strContentLength);
                    }
                }

                File varFile = new File( AppConfiguration.getInstance().AssetDestinationPath + "/" + assetName);
                // A file with the same name and the reported size counts as already downloaded,
                // and its entry is removed; a size mismatch downloads the file again.
                if (varFile.exists()) {
                    long fileSize = varFile.length();
                    if (fileSize == assetSize) {
                        Log.d("ImageDownloadSync", String.format("File %s exists", download.url));
                        fileExists = true;

                        OnSightDbRepository.getInstance().deleteFromDownloadQueueTable(download.id);
                    }
                }

                if(!fileExists){
                    Log.d("ImageDownloadSync", String.format("File check successful. Continuing to download %s", download.url));
                    Log.d("ImageDownloadSync", String.format("File %s does not exist", download.url));

                    StatFs stat = new StatFs(AppConfiguration.getInstance().AssetDestinationPath);
                    // Block size and block count are widened to long before multiplying, so large
                    // volumes cannot overflow int.
                    long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();

                    availableDiskSpace = bytesAvailable;
                    Log.d("ImageDownloadSync", String.format("Disk space available of %d", availableDiskSpace));
                    Log.d("ImageDownloadSync", String.format("Connection reports file size of %d", assetSize));
                    
                    // Requires strictly more free bytes than the reported size; with assetSize 0,
                    // any free space passes.
                    if(availableDiskSpace > assetSize){
                        Log.d("ImageDownloadSync", String.format("Sufficient disk space to download file %s", download.url));
                        diskSpaceAvailable = true;

                        InputStream is = ucon.getInputStream();
                        BufferedInputStream inStream = new BufferedInputStream(is);

                        byte[] buff = new byte[8192];
                        int numRead = 0;

                        FileOutputStream fos = null;
                        // World-readable mode is used only up to API 21; later versions write the
                        // file as private to the app.
                        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            fos = openFileOutput(varFile.getName(), Context.MODE_WORLD_READABLE);
                        } else {
                            fos = openFileOutput(varFile.getName(), Context.MODE_PRIVATE);
                        }
                        
                        Log.d("ImageDownloadSync", String.format("Actually starting file download %s", download.url));
                        // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                        while((numRead = inStream.read(buff)) != -1) {
                            fos.write(buff, 0, numRead);
                        }

                        Log.d("ImageDownloadSync", String.format("File download complete %s", download.url));

                        fos.close();
                        inStream.close();

                        // If file download failed don't do processing
                        if(!varFile.exists()){
                            Log.d("ImageDownloadSync", String.format("Image %s failed to download", assetName));
                            return;
                        }

                        Log.d("ImageDownloadSync", String.format("Marking file as downloaded %s", download.url));
                        OnSightDbRepository.getInstance().deleteFromDownloadQueueTable(download.id);

                        String action = "";

                        // Only the ProductCategory and Product types get a broadcast; other types
                        // are removed from the queue with none.
                        if(download.type.equals("ProductCategory")){
                            action = "product-category-image-downloaded-event";
                        }
                        else if(download.type.equals("Product")){
                            action = "product-image-downloaded-event";
                        }

                        if(!action.isEmpty()) {
                            Intent intent = new Intent(action);
                            // Receivers get the object id and the queue entry's URL, not the
                            // resized request URL.
                            intent.putExtra("objectId", download.objectId);
                            intent.putExtra("imageUrl", download.url);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        }
                    }
                    else{
                        Log.d("ImageDownloadSync", String.format("Insufficient disk space to download file %s", download.url));
                        // Both this service and the AppRestart singleton record the shortage, and
                        // the entry stays queued.
                        diskSpaceAvailable = false;
                        AppRestart.getInstance().diskSpaceAvailable = false;
                    }
                }
            }
            else{
                Log.d("ImageDownloadSync", String.format("Marking file as downloaded %s", download.url));
                OnSightDbRepository.getInstance().deleteFromDownloadQueueTable(download.id);
            }

        }
        catch (Exception e){
            Log.e("ImageDownloadSync", String.format("Exception occurred during image download process for url %s with error %s. ", download.url, e.getMessage()));
            // The first failure stores retry count 1 and keeps the entry. On the next pass the
            // plain URL is used, and a second failure gives 2, which deletes the entry.
            int retryCount = download.retryCount + 1;

            if(retryCount < 2){
                Log.d("ImageDownloadSync", String.format("Marking file for retry %s", download.url));
                OnSightDbRepository.getInstance().incrementDownloadRetryCount(download.id, retryCount);
            }
            else{
                Log.d("ImageDownloadSync", String.format("Marking file as failed %s", download.url));
                OnSightDbRepository.getInstance().deleteFromDownloadQueueTable(download.id);
            }
        }
    }

    public void endLoop(){
        // The worker checks loop only at the top of each iteration, so the current sleep and pass
        // finish before it stops.
        loop = false;

    }

    public void startLoop() {

        loop = true;
        downloadTask = new DownloadTask();
        if (Build.VERSION.SDK_INT >= 11) {
            // From API 11 on, the task runs on the thread pool, so it does not hold up other
            // AsyncTasks on the default serial executor.
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        } else {
            downloadTask.execute((Void[]) null);
        }
    }

    public void endAll(){

        this.stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if(downloadTask == null){
            loop = true;

        }

        // Returns the stub only when the bind intent's action is this class's full name; any other
        // bind gets null.
        if (ImageDownloadQueueService.class.getName().equals(intent.getAction())) {
            return apiEndpoint;
        }

        return null;
    }

    private ImageDownloadUpdateCollector.Stub apiEndpoint = new ImageDownloadUpdateCollector.Stub() {
        @Override
        public ImageDownloadUpdate getLatestUpdate() throws RemoteException {
            synchronized (latestResultLock) {
                return latestSearchResult;
            }
        }

        @Override
        public void addListener(ImageDownloadUpdateListener listener) throws RemoteException {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }

        @Override
        public void removeListener(ImageDownloadUpdateListener listener) throws RemoteException {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    };
    
    private class DownloadTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... voids) {
            try
            {
                // Each iteration sleeps and reads the queue. With no connectivity or an empty
                // queue it goes back to sleep on the long interval; otherwise it downloads the
                // whole list.
                while (loop) {
                    try {
                        // An interrupt only cuts the sleep short and is logged; the iteration then
                        // continues.
                        Thread.sleep(sleepInterval);
                    } catch (InterruptedException e) {
                        Log.e("ImageDownloadSync", "Thread sleep interrupted");
                    }

                    Log.d("ImageDownloadSync", "Background image download check triggered");

                    Log.d("ImageDownloadSync", "Getting list of items to download");
                    List<DownloadQueue> data = OnSightDbRepository.getInstance().getDownloadQueueData();
                    Log.d("ImageDownloadSync", String.format("Found %d item to download", data.size()));

                    //If no connectivity sleep for longer
                    if(!DeviceConnectivityHelper.getInstance().isInternetOn()) {
                        sleepInterval = AppConfiguration.DefaultImageDownloadServiceSleep;
                        continue;
                    }

                    if (!data.isEmpty()) {
                        Log.d("ImageDownloadSync", "Conditions for download OK. Continuing...");
                    }
                    else{
                        sleepInterval = AppConfiguration.DefaultImageDownloadServiceSleep;
                        continue;
                    }

                    // After a single item the loop waits the long interval next time; after
                    // several it waits the short one.
                    if (data.size() == 1) {
                        sleepInterval = AppConfiguration.DefaultImageDownloadServiceSleep;
                    } else if (data.size() > 1) {
                        sleepInterval = AppConfiguration.DefaultImageDownloadServiceShortSleep;
                    }

                    Log.d("ImageDownloadSync", "Starting download process for image list");
                    downloadImages(data);
                }
            }
            catch (Exception ex)
            {
                // Any exception that escapes the loop ends the task, and onPostExecute then stops
                // the service.
                Log.e("ImageDownloadSync", String.format("Exception occurred during image download processor work with error %s", ex.getMessage()));
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void ignore) {
            ImageDownloadQueueService.this.endAll();
        }
    }

    /**
     * Gives callers in the same process direct access to the service instance.
     */
    public class DownloadBinder extends Binder {
        public ImageDownloadQueueService getService() {
            return ImageDownloadQueueService.this;
        }
    }
}
