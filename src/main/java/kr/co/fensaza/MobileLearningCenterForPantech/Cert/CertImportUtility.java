/*
 * Requests an authentication code from a relay server, and separately downloads a PKCS#12 bundle
 * for a given code and password. It unpacks the bundle's signing and key-management keys and
 * certificates and writes them as files under a directory built from the organisation name and
 * subject DN. getAuthInfo and doCertImport each do their network and file work in an RxJava
 * callable on the io scheduler. Each packs the outcome into a small holder object and reports it
 * to the listener on the Android main thread. Both keep their subscription in the shared
 * backgroundTask field, which cancelTask disposes, and both parse relay responses with the shared
 * brace pattern.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.Cert;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.kica.android.util.CommonUtil;
import com.kica.android.util.certcopy.HTTPSRequest;
import com.kica.android.util.certcopy.ResponseException;
import com.kica.android.vo.CertPath;
import com.sg.openews.api.SGAPI;
import com.sg.openews.api.crypto.SGBase64;
import com.sg.openews.api.crypto.SGFile;
import com.sg.openews.api.exception.SGCertificateException;
import com.sg.openews.api.exception.SGCryptoException;
import com.sg.openews.api.key.SGCertificate;
import com.sg.openews.api.pkcs12.SGPKCS12;
import com.sg.openews.api.pkcs12.SGPKCS12Exception;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CertImportUtility {

    // 릴레이 서버 주소
    private static final String CERT_RELAY_DOWN_URL = "https://relay.example/web-relay/cert/cert_dn.sg";
    /**
     * getAuthInfo uses the SID address, and doCertImport uses the download address with the code
     * passed in.
     */
    private static final String CERT_RELAY_SID_URL  = "https://relay.example/web-relay/cert/sid.sg";

    private static final Pattern pattern;

    static {
        // Runs once at class load, so the SG library is initialised before either method builds a
        // request or a PKCS#12 object.
        SGAPI.init();
        // Matches each "{key=value}" pair in a response; for example,
        // "{resultCode=2000}{authcode=1234}" yields the keys resultCode and authcode. A value
        // cannot contain a closing brace.
        pattern = Pattern.compile("\\{(\\w+)=([^\\}]*)\\}");
    }

    private final Context context;
    /**
     * Kept across getAuthInfo runs: it is reset to empty on success and holds the failure text
     * otherwise.
     */
    private String             authCode_result = "";
    /**
     * Each call to getAuthInfo or doCertImport overwrites this, so cancelTask stops only the most
     * recently started operation.
     */
    private Disposable backgroundTask;
    private final OnRelayAuthEventListener listener;

    public CertImportUtility(OnRelayAuthEventListener listener, Context context){
        this.listener       = listener;
        this.context        = context;
    }

    /**
     * 작업을 중단합니다.
     */
    public void cancelTask(){
        // Once disposed, the pending result is dropped and the listener receives no callback for
        // that operation.
        if (backgroundTask != null && !backgroundTask.isDisposed()){
            backgroundTask.dispose();
        }
    }

    /**
     * 인증번호 정보 데이터 클래스
     */
    private static class CertInfo{
        /**
         * Carries the outcome of getAuthInfo from the io thread to the main-thread subscriber.
         */
        private String authCode;
        private int countTime;
        private String message;
        private boolean success;
    }

    /**
     * 릴레이서버 결과
     */
    public interface OnRelayAuthEventListener{
        /**
         * Every callback is invoked on the main thread because both pipelines use
         * observeOn(mainThread()).
         */
        void onGetAuthCodeSuccess   (String authCode, int countTime);
        void onGetAuthCodeFailure   (String message);
        void onCertImportSuccess    (String subjectDN);
        void onCertImportFailure    (String message);
    }

    /**
     * 릴레이 서버로부터 인증번호를 받아옵니다.
     */
    public void getAuthInfo(){
        final Map<String, Object> map = new HashMap<>();
        backgroundTask = Observable.fromCallable(() -> {

            String resultCode           = null;
            String message              = "";
            boolean success             = false;
            CertInfo info               = new CertInfo();
            info.message                = "";
            info.authCode               = "";
            info.countTime              = 0;
            // This initial true is always overwritten from the local success flag before the info
            // is returned.
            info.success                = true;

            try {
                String value = HTTPSRequest.getInstance().reqRelayAuthCode(CERT_RELAY_SID_URL);

                if (value != null) {
                    Matcher m               = pattern.matcher(value);

                    while (m.find()) {
                        String key              = m.group(1);
                        String val              = m.group(2);
                        Log.w("DEBUG", "key: " + key);
                        // Keys other than the four handled here are ignored, and a repeated key
                        // keeps its last value.
                        if ((key != null) && (key.equals("resultCode"))) {
                            resultCode          = val;
                        } else if ((key != null) && (key.equals("message"))) {
                            message             = val;
                        } else if ((key != null) && (key.equals("authcode"))) {
                            info.authCode       = val;
                        } else if ((key != null) && (key.equals("validTime"))) {
                            // An empty validTime counts as 0 seconds. A non-numeric value throws
                            // NumberFormatException, which the catch below turns into the
                            // network-failure message.
                            if (val == null || val.isEmpty()) val = "0";
                            info.countTime      = Integer.parseInt(val);
                        }
                    }
                }

                // Only resultCode "2000" counts as success; any other code, a missing code or a
                // null response reports the relay's message, which may be empty.
                if (resultCode != null && resultCode.equals("2000")) {
                    authCode_result             = "";
                    success                     = true;
                } else if (resultCode != null) {
                    authCode_result             = message;
                } else {
                    authCode_result             = message;
                }
            } catch(Exception e){
                e.printStackTrace();
                // Any exception from the request or the parsing lands here, and the exception text
                // is appended to the user message.
                authCode_result = "인증번호 수신에 실패하였습니다.\n네크워크를 확인해 주세요."+e.getMessage();
            }

            info.success = success;
            info.message = authCode_result;
            map.put("info", info);
            return map;
        }).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(result -> {
            // fromCallable emits exactly one item, so the subscription is released as soon as that
            // item arrives.
            backgroundTask.dispose();

            if (result != null && result.containsKey("info")){
                if (listener != null){
                    CertInfo vo = (CertInfo) result.get("info");
                    if (vo == null){
                        listener.onGetAuthCodeFailure("인증번호 수신에 실패하였습니다. 다시 시도해 주세요.");
                        return;
                    }
                    boolean success = vo.success;
                    String authCode = vo.authCode;
                    int countTime   = vo.countTime;
                    String message  = vo.message;
                    // On success, authCode is empty if the response had no authcode key, and
                    // countTime is 0 if it had no validTime.
                    if (success)    listener.onGetAuthCodeSuccess(authCode, countTime);
                    else            listener.onGetAuthCodeFailure(message);
                }
            }
        });

    }


    /**
     * 인증서 정보 데이터 클래스
     */
    private static class CertVo{
        /**
         * Carries the outcome of doCertImport to the main thread; subjectDN is set only once the
         * certificate has been read.
         */
        private String message;
        private boolean success;
        private String subjectDN;
    }

    /**
     * 릴레이서버에서 인증서를 읽어 옴
     * 인증서 파일 생성까지 완료함
     *
     * @param password  인증서 비밀번호
     * @param sid       인증번호
     */
    public void doCertImport(final String password, final String sid){

        Map<String, Object> map = new HashMap<>();
        // The steps below are gated on vo.message: each runs only while it is still empty, and the
        // first failure sets a message so that every later step is skipped.
        backgroundTask = Observable.fromCallable(()->{

            String resultCode       = null;
            String message          = "";
            byte[] initPKCS12Buffer = null;
            boolean success         = false;
            CertVo vo               = new CertVo();
            vo.message              = "";
            vo.subjectDN            = "";

            try {
                try { // 인증서 가져오기
                    String value            = HTTPSRequest.getInstance().reqRelayCert(CERT_RELAY_DOWN_URL, sid);

                    if (value != null){
                        Matcher m = pattern.matcher(value);

                        while (m.find()) {
                            String key = m.group(1);
                            String val = m.group(2);

                            Log.w("DEBUG", "key: " + key);

                            if ((key != null) && (key.equals("resultCode")))    resultCode      = val;
                            else if ((key != null) && (key.equals("message")))  message         = val;
                            else if ((key != null) && (key.equals("pkcs12")))   initPKCS12Buffer = SGBase64.decode(val);
                        }

                        if (resultCode != null && resultCode.equals("2000")) {
                            vo.message          = "";
                            success             = true;
                        } else if ((resultCode != null) && !resultCode.equals("2000")) {
                            vo.message          = message;
                        } else {
                            // The response contained no resultCode at all.
                            vo.message          = "PC 에서 인증서를 전송하지 않았거나 전송에 실패했습니다.";
                        }
                    }

                }catch(ResponseException e){
                    e.printStackTrace();
                    vo.message  = "인증서 가져오기에 실패하였습니다.";
                }


                SGPKCS12 pkcs12 = null;
                try {
                    pkcs12 = new SGPKCS12();
                } catch (SGCryptoException e) {
                    // Setting the message here keeps the later steps from running, so pkcs12 is
                    // never used while still null.
                    vo.message  = "인증서를 전송하는데 필요한 암호 알고리즘을 찾을 수 없습니다.";
                    success     = false;
                }

                if (vo.message.equals("")){
                    try {
                        // The same password unlocks the bundle here and each private key below.
                        pkcs12.load(initPKCS12Buffer, password);
                    } catch (IOException e) {
                        e.printStackTrace();
                        vo.message  = "인증서 암호가 일치하지 않거나 전송에 실패하였습니다.";
                        success     = false;
                    }
                }

                byte[] signPriKey = null;
                if (vo.message.equals("")){
                    try { // 전자서명용 개인키
                        // Index 0 is read as the signing pair and index 1 as the key-management
                        // pair.
                        signPriKey = pkcs12.getPrivateKeyBytes(0, password);
                    } catch (SGCryptoException e) {
                        e.printStackTrace();
                        vo.message  = "인증서 암호가 일치하지 않습니다.";
                        success     = false;
                    }
                }

                SGCertificate signCert = null;
                if (vo.message.equals("")){
                    try { // 전자서명용 인증서
                        signCert = pkcs12.getCertificate(0);
                    } catch (SGCertificateException e) {
                        e.printStackTrace();
                        vo.message  = "인증서를 얻는데 실패하였습니다.";
                        success     = false;
                    } catch (SGPKCS12Exception e) {
                        e.printStackTrace();
                        vo.message  = "인증서를 얻는데 실패하였습니다.";
                        success     = false;
                    }
                }

                byte[] kmPriKey     = null;
                if (vo.message.equals("")) {
                    try { // 키관리용 개인키
                        kmPriKey = pkcs12.getPrivateKeyBytes(1, password);
                    } catch (SGCryptoException e) {
                        e.printStackTrace();
                        vo.message  = "인증서 암호가 일치하지 않습니다.";
                        success     = false;
                    }
                }

                SGCertificate kmCert = null;
                byte[] caPubs = null;
                if (vo.message.equals("")){
                    try { // 키관리용 인증서
                        kmCert = pkcs12.getCertificate(1);
                    } catch (SGCertificateException e) {
                        e.printStackTrace();
                        vo.message  = "인증서를 얻는데 실패하였습니다.";
                        success     = false;
                    } catch (SGPKCS12Exception e) {
                        e.printStackTrace();
                        vo.message  = "인증서를 얻는데 실패하였습니다.";
                        success     = false;
                    }

                    // caPubs is requested even when reading kmCert has just failed; either failure
                    // leaves the same message.
                    try {
                        caPubs = pkcs12.getCaPubs();
                    } catch (SGCertificateException e) {
                        e.printStackTrace();
                        vo.message  = "인증서를 얻는데 실패하였습니다.";
                        success     = false;
                    }
                }

                if (vo.message.equals("")){
                    // Reaching this point means every gated step succeeded, so signCert is
                    // non-null here.
                    String dn           = signCert.getSubjectDN();
                    vo.subjectDN        = dn;
                    String orgName      = CommonUtil.getOrgName(dn);
                    // The subject DN is used verbatim as a directory name. On Android 11 (API 30)
                    // and later, the base is replaced by the app-internal path from
                    // getCertpathInternal.
                    String baseHomeDir  = CertPath.certpath + orgName + "/USER/" + dn + "/";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                        baseHomeDir = CertPath.getCertpathInternal(this.context) + orgName + "/USER/" + dn + "/";
                    }

                    Log.w("DEBUG", "baseHomeDir >> " + baseHomeDir);

                    // 경로 없으면 생성
                    File file = new File(baseHomeDir);
                    // mkdirs creates any missing parent directories, and its boolean result is not
                    // checked.
                    if (!file.exists()) file.mkdirs();

                    try { // 파일 생성

                        // Each piece is written only if it was obtained, under a fixed file name;
                        // if one write fails, the files already written stay on disk.
                        if (signPriKey != null) {
                            SGFile.writeBytes(signPriKey, baseHomeDir+"signPri.key");
                        }

                        if (signCert != null) {
                            SGFile.writeBytes(signCert.getEncoded(), baseHomeDir+"signCert.der");
                        }

                        if (kmPriKey != null) {
                            SGFile.writeBytes(kmPriKey, baseHomeDir+"kmPri.key");
                        }

                        if (kmCert != null) {
                            SGFile.writeBytes(kmCert.getEncoded(), baseHomeDir+"kmCert.der");
                        }

                        if (caPubs != null) {
                            SGFile.writeBytes(caPubs, baseHomeDir+"CaPubs");
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        vo.message  = "전송요청이 실패하였습니다.";
                        success     = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A runtime exception from any step ends up here with no message set, and the
                // subscriber then supplies a generic failure text.
                success = false;
            }
            // success becomes true only when resultCode was "2000", and every later failure resets
            // it, so true means all the files were written.
            vo.success = success;
            map.put("vo", vo);
            return map;
        }).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(result -> {
            // The single emitted result ends the subscription, as in getAuthInfo.
            backgroundTask.dispose();

            // With no listener or no result, the outcome is dropped silently.
            if (listener == null) return;
            if (result == null) return;

            CertVo vo = new CertVo();
            if (result.containsKey("vo")) vo = (CertVo) result.get("vo");
            if (vo == null){
                listener.onCertImportFailure("인증서 가져오기가 실패 하였습니다.");
                return;
            }

            if (vo.success) listener.onCertImportSuccess(vo.subjectDN);
            else {
                // An empty message, as from the outer catch, is replaced by the generic failure
                // text before it is reported.
                if (TextUtils.isEmpty(vo.message)) vo.message = "인증서 가져오기가 실패 하였습니다.";
                listener.onCertImportFailure(vo.message);
            }
        });
    }
}
