/*
 * Lists the certificates that CertLoginUtility returns and deletes the one the user picks. A row
 * tap stores both the CertSet and its position. The delete button needs both, asks for
 * confirmation, and on yes deletes the certificate's path with CommonUtil.deleteFolder before
 * dropping the row from mCertList. The adapter reads that same list, so the row disappears. The
 * adapter marks the row at selectedPosition with a checked image and a grey background.
 */
package kr.co.fensaza.MobileLearningCenterForPantech;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.kica.android.util.CertSet;
import com.kica.android.util.CommonUtil;
import com.sg.openews.api.SGAPI;

import java.io.File;
import java.util.ArrayList;

import kr.co.fensaza.MobileLearningCenterForPantech.Cert.CertLoginUtility;

public class CertDeleteActivity extends AppCompatActivity
{

	CertLoginUtility mCertUtil = null;
	
	ArrayList<CertSet> mCertList = null;
	private CertAdapter mCertAdapter;
	CertSet mSelectedCertSet = null;
	/**
	 * -1 means nothing is chosen. onClick checks this together with mSelectedCertSet, and both are
	 * reset after a successful delete.
	 */
	int selectedPosition = -1;
    static {
        // Runs once when the class is loaded, so SGAPI is initialised before onCreate builds
        // CertLoginUtility.
        SGAPI.init();
    }
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cert_delete);

        mCertUtil = new CertLoginUtility(this, null);
        // The adapter reads this list by reference through getCount and getItem, so removing an
        // entry from it removes the row.
        mCertList = mCertUtil.getCertList();

        ListView lv = (ListView)findViewById(R.id.listView);
        // Stores the CertSet before moving the highlight, because setSelectedPosition redraws the
        // list.
        lv.setOnItemClickListener((parent, view, position, id) -> {
            mSelectedCertSet = mCertAdapter.getItem(position);
            mCertAdapter.setSelectedPosition(position);
        });

        mCertAdapter = new CertAdapter();
        lv.setAdapter(mCertAdapter);

        // The empty notice is decided only here, from the list size at creation.
        if(mCertAdapter.getCount() == 0)
            findViewById(R.id.tv_no_data).setVisibility(View.VISIBLE);
	}

	
	/**
	 * Dispatches by view id: btnBack closes the screen, and btn_cert_delete runs the
	 * confirm-and-delete flow.
	 */
	public void onClick(View v) {
		
		int id = v.getId();
		if (id == R.id.btnBack) {
				finish();
		} else if (id == R.id.btn_cert_delete) {

                // With no certificates there is nothing to select, so the button does nothing.
                if(mCertAdapter.getCount() == 0) return;
				
				if(selectedPosition == -1
						|| mSelectedCertSet == null)
				{
					Toast.makeText(getApplicationContext(),"삭제 할 인증서를 선택해 주세요.", Toast.LENGTH_SHORT).show();
					return;
				}
				
				String certPath = mSelectedCertSet.getCertPath();
				// The File is captured for the dialog handler. The row that is removed uses
				// selectedPosition as it stands when yes is pressed.
				final File file = new File(certPath);
				
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				
				ad.setTitle("알림");
				ad.setMessage("선택한 인증서를 삭제하시겠습니까?");
				
					// 확인 버튼이 눌려졌을때 실행할 내용
				ad.setPositiveButton("예", (dialog, which) -> {
					// 기존 인증서가 있을경우 삭제한다.
					if (file.exists()) {
						Log.d("DEBUG", "파일있음: " + file.getAbsolutePath());

						// Only a true return removes the row. A false return keeps the row and the
						// selection and asks the user to try again.
						if(CommonUtil.deleteFolder(file)){
							// The row is removed and nothing stays selected.
							mCertAdapter.removeItem(selectedPosition);
							mSelectedCertSet = null;
							selectedPosition = -1;
						}else{
							Toast.makeText(getApplicationContext(),"인증서를 삭제하지 못했습니다. 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
						}
					} else {
						// A missing file is only logged; the row and the selection stay as they
						// are.
						Log.d("DEBUG", "파일없음: " + file.getAbsolutePath());
					}
				});
				
					// 취소 버튼이 눌려졌을때 실행할 내용
				ad.setNegativeButton("아니오", (dialog, which) -> dialog.dismiss());
					
				ad.show();
		}
	}
	
	private class CertAdapter extends BaseAdapter
	{
		/**
		 * Falls back to row 0 when position is past the end. With 3 rows, position 5 gives 0,
		 * while position 2 stays 2. notifyDataSetChanged then makes getView repaint the visible
		 * rows with the new highlight.
		 */
		private void setSelectedPosition(int position)
		{
		    selectedPosition = 0;
		    if(getCount() > position)
		        selectedPosition = position;

            notifyDataSetChanged();
		}


		@Override
		public int getCount() {
			return mCertList.size();
		}

		@Override
		public CertSet getItem(int position) {
			return mCertList.get(position);
		}
		
		private void removeItem(int position) {
			// The adapter position is also the mCertList index, because getItem uses the same
			// index.
			mCertList.remove(position);
			
			notifyDataSetChanged();
		}		

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AdapterHolder viewHolder;
			// The child views are looked up and cached in the tag only for a newly inflated row.
			// Recycled rows reuse the holder and skip findViewById.
			if (convertView == null) { 
				LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.activity_cert_list_item, parent, false);
				viewHolder = new AdapterHolder();
				viewHolder.txtExpireDate = (TextView) convertView.findViewById(R.id.txtExpireDate);
				viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
				viewHolder.txtOrgName = (TextView) convertView.findViewById(R.id.txtOrgName);
				viewHolder.certCheckBox = (ImageView)convertView.findViewById(R.id.certCheckId);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (AdapterHolder) convertView.getTag();
			}
			CertSet item = getItem(position);
			viewHolder.txtName.setText(mCertUtil.getName(item));
			viewHolder.txtOrgName.setText(mCertUtil.getCertOrganizationName(item));
			viewHolder.txtExpireDate.setText(mCertUtil.getCertExpireDate(item));

			// Both branches set the background and the check image, so a recycled row never keeps
			// another row's highlight.
			if(position == selectedPosition){
                viewHolder.certCheckBox.setBackgroundResource(R.drawable.xx_check_on);
                convertView.setBackgroundColor(Color.parseColor("#ebebeb"));
            }else{
                convertView.setBackgroundColor(Color.WHITE);
                viewHolder.certCheckBox.setBackgroundResource(R.drawable.xx_check_off);
            }
			return convertView;
		}		
		
		private class AdapterHolder {
			private TextView txtName;
			private TextView txtOrgName;
			private TextView txtExpireDate;
			
			private ImageView certCheckBox;
		}
	}
}
