/*
 * Holds the network services found by service discovery and shows each one as a row with a
 * main-camera indicator and a side-camera checkbox. Discovery callbacks feed the list through
 * appendService, update, delete and clear, and appendService adds only a service that matches no
 * entry by host address or, when a host is unknown, by service name. The main and side camera
 * names are read from shared preferences at construction and written back by their setters, so a
 * choice survives restarts. getView marks the main and side camera only while setConnectStatus has
 * reported a connection, and user changes to the checkbox go to the listener set by
 * setAdapterClickListenter.
 */
package com.nordevik.zstream.monitor.ui;

import android.content.Context;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordevik.eserials.EagleSharedReference;
import com.nordevik.eserials.R;

import java.net.InetAddress;
import java.util.ArrayList;

public class CameraAdapter extends BaseAdapter {
        private static final String TAG = CameraAdapter.class.getName();
        private Context mContext;
        ArrayList<NsdServiceInfo> NsdServices;

        /**
         * True while a side camera is chosen; the checkbox handler uses it to decide whether a
         * click clears the current choice or makes a new one.
         */
        private boolean isSelectedSideCam = false;
        private String mSideCamServiceName;
        private String mMainCamServiceName;
        private EagleSharedReference mReference;

        /**
         * Set by setConnectStatus; while false, getView draws no main or side mark, and
         * setConnectStatus does not redraw rows on its own.
         */
        private boolean mIsConnected;

        private AdapterActionListener mItemActionListener;

        public interface AdapterActionListener{
            public abstract void ItemSelected(boolean selected, int position, String service);
            public abstract void ItemClicked(boolean selected, int position, String service);
            public abstract void ItemChecked(boolean checked, int position, String service);
        }
        public void setConnectStatus(boolean status){
            mIsConnected = status;
        }

        public void setAdapterClickListenter(AdapterActionListener listener){
            mItemActionListener = listener;
        }
        public CameraAdapter(Context context){
            mContext = context;
            NsdServices = new ArrayList<NsdServiceInfo>();
            mReference = EagleSharedReference.getSharedReference(context);
            mMainCamServiceName = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_EAGLE_SERVICE_NAME);
            mSideCamServiceName = mReference.getAppSharePreferenceString(EagleSharedReference.REF_KEY_EAGLE_SIDE_SERVICE_NAME);
        }
        public void appendService(NsdServiceInfo service){
            if(null == service)
                return;
            // Duplicates are dropped silently, so a service found again keeps its first entry;
            // update is the way to replace it.
            if (add(service)) {
                NsdServices.add(service);
                notifyDataSetChanged();
            }
        }

        /**
         * Returns false when the service matches an entry: by host address when both hosts are
         * resolved, so two services resolved to the same address count as one even with different
         * names, and by service name when either host is null.
         */
        private boolean add(NsdServiceInfo service) {
            int i = 0;
            InetAddress newHost = service.getHost();
            for(i = 0; i < NsdServices.size(); i++){
                NsdServiceInfo currentService = NsdServices.get(i);
                InetAddress host = currentService.getHost();
                if(null != host && null != newHost) {
                    String hostStr = host.getHostAddress();
                    if (newHost.getHostAddress().equals(hostStr)) {
                        return false;
                    }
                } else {
                    //Check with service name
                    if(currentService.getServiceName().equals(service.getServiceName())) {
                        return false;
                    }
                }
            }
            return true;
        }
        public void delete(NsdServiceInfo service){
            if(null == service)
                return;

            int i = 0;

            // Only the first entry with the same service name is removed, and the loop stops
            // there.
            for(i = 0; i < NsdServices.size(); i++){
                NsdServiceInfo currentService = NsdServices.get(i);
                String serviceName = service.getServiceName();
                if(currentService.getServiceName().equals(serviceName) ){
                    NsdServices.remove(i);
                    notifyDataSetChanged();
                    break;
                }
            }
        }

        public void update(NsdServiceInfo service){
            if(null == service)
                return;

            int i = 0;

            for(i = 0; i < NsdServices.size(); i++){
                NsdServiceInfo currentService = NsdServices.get(i);
                String serviceName = service.getServiceName();
                if(serviceName.equals(currentService.getServiceName())){
                    // Replacing in place keeps the row's position, and the redraw is posted to the
                    // main looper so the adapter is redrawn on the main thread whatever thread
                    // calls update.
                    NsdServices.remove(i);
                    NsdServices.add(i, service);
                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });

                    break;
                }
            }
        }
        public void clear(){
            NsdServices.clear();
            notifyDataSetChanged();
        }

        /**
         * Persists the name so the next adapter built with this context starts with it; it does
         * not redraw rows.
         */
        public void setMainCamServiceName(String serviceName) {
            mMainCamServiceName = serviceName;
            mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_EAGLE_SERVICE_NAME, serviceName);
            Log.d(TAG, "mMainCamServiceName:"+serviceName);
        }

        /**
         * An empty name is how the checkbox handler clears the side camera.
         */
        public void setSideCamServiceName(String serviceName) {
            mSideCamServiceName = serviceName;
            mReference.setAppSharePreferenceString(EagleSharedReference.REF_KEY_EAGLE_SIDE_SERVICE_NAME, mSideCamServiceName);
            Log.d(TAG,"set mSideCamServiceName:"+mSideCamServiceName);
        }

        @Override
        public int getCount() {
            return NsdServices.size();
        }

        @Override
        public Object getItem(int position) {
            return NsdServices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder{
            ImageView firstSelectStatus;
            TextView cameraName;
            CheckBox secondSelectStatus;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The checkbox listener is attached only when a row is first inflated; recycled rows
            // get their holder, and with it the same listener, back from the tag.
            if(convertView == null){
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(R.layout.service_item, parent, false);
                holder = new ViewHolder();
                holder.firstSelectStatus = (ImageView) convertView.findViewById(R.id.serviceIndicatorIv);
                holder.cameraName = (TextView) convertView.findViewById(R.id.serviceNameTv);
                holder.secondSelectStatus = (CheckBox) convertView.findViewById(R.id.cameraSecondIndicatorIv);
                holder.secondSelectStatus.setVisibility(View.GONE);

                holder.secondSelectStatus.setOnCheckedChangeListener(
                        new CheckBox.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                                //Only react to changes made by the user, not programmatic ones.
                                if(view.isPressed()){
                                    // With a side camera already chosen, checking any row but the
                                    // main camera's is undone, while unchecking a row or checking
                                    // the main camera's row clears the side choice, saves an empty
                                    // name and reports false to the listener.
                                    if(isSelectedSideCam){
                                        // Guards against a row bound before the list shrank.
                                        if(NsdServices.size() <= position)
                                            return;
                                        if( isChecked && !NsdServices.get(position).getServiceName().equals(mMainCamServiceName)){
                                            view.setChecked(false);
                                            return;
                                        }
                                        isSelectedSideCam = false;
                                        setSideCamServiceName("");
                                        NsdServiceInfo serviceInfo = NsdServices.get(position);
                                        mItemActionListener.ItemChecked(isSelectedSideCam, position, serviceInfo.getServiceName());
                                    }else{
                                        // With no side camera chosen, the main camera's row cannot
                                        // become the side camera; any other row reports its new
                                        // state and its name is saved as the side camera, even
                                        // when the change was an uncheck.
                                        NsdServiceInfo serviceInfo = NsdServices.get(position);
                                        if(serviceInfo.getServiceName().equals(mMainCamServiceName)){
                                            view.setChecked(false);
                                            return;
                                        }

                                        mItemActionListener.ItemChecked(isChecked, position, NsdServices.get(position).getServiceName());
                                        isSelectedSideCam = isChecked;
                                        setSideCamServiceName(serviceInfo.getServiceName());
                                    }
                                }
                            }
                        }
                );
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }

            NsdServiceInfo serviceInfo = NsdServices.get(position);
            holder.cameraName.setText(serviceInfo.getServiceName());

            // Both marks need a stored name equal to this row's name and a live connection.
            if (mMainCamServiceName != null && mMainCamServiceName.equals(serviceInfo.getServiceName()) && mIsConnected) {
                holder.firstSelectStatus.setImageResource(R.drawable.wifi_item_checked);
            }else{
                holder.firstSelectStatus.setImageResource(R.drawable.wifi_item_uncheck);
            }
            // This branch calls the listener without a null check, so setAdapterClickListenter
            // must be called before a connected side-camera row is drawn; it also saves the name
            // and sets the flag again on each redraw of that row.
            if (mSideCamServiceName != null  && mSideCamServiceName.equals(serviceInfo.getServiceName()) && mIsConnected) {
                holder.secondSelectStatus.setChecked(true);
                mItemActionListener.ItemChecked(true, position, serviceInfo.getServiceName());
                setSideCamServiceName(serviceInfo.getServiceName());
                isSelectedSideCam = true;
            }
            return convertView;
        }
}// END OF ADAPTER
