/*
 * Runs a certificate login over HTTP. getCertList loads local certificates filtered by oidList,
 * and getServerCertInfoForEncryptionKey fetches the server certificate into serverCertBase64.
 * doCertLogin stores the chosen certificate and password, then requests the user's encrypted
 * identity value. When that response arrives, the private doCertLogin signs a random challenge,
 * wraps a fresh SEED key and IV with the server's RSA certificate, encrypts data under that key
 * and posts seven Base64 fields. One request object and one listener handle every response by
 * request id; the fields link the public calls to the callback, and outcomes reach
 * OnCertEventListener.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.Cert;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.kica.android.util.CertSet;
import com.kica.android.util.CertinfoList;
import com.kica.android.util.CommonUtil;
import com.sg.openews.api.SGAPI;
import com.sg.openews.api.crypto.SGBase64;
import com.sg.openews.api.crypto.SGBlockCipher;
import com.sg.openews.api.crypto.SGFile;
import com.sg.openews.api.crypto.SGRandom;
import com.sg.openews.api.crypto.SGRsaCipher;
import com.sg.openews.api.crypto.SGSecretKey;
import com.sg.openews.api.crypto.SGSecretKeyFactory;
import com.sg.openews.api.crypto.SGSigner;
import com.sg.openews.api.key.SGCertificate;
import com.sg.openews.api.key.SGCertificateFactory;
import com.sg.openews.api.key.SGKeyFactory;
import com.sg.openews.api.key.SGPrivateKey;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.fensaza.MobileLearningCenterForPantech.R;
import kr.co.fensaza.edubank.hunetlib.common.BaseCommon;
import kr.co.fensaza.edubank.hunetlib.net.AsyncHttpRequestData;
import kr.co.fensaza.edubank.hunetlib.net.HttpData;
import kr.co.fensaza.edubank.hunetlib.net.interfaces.IAsyncHttpRequestData;
import kr.co.fensaza.edubank.hunetlib.utility.LogWrapper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CertLoginUtility
{
    /**
     * Request ids tag each call on the shared httpRequest so the listener's switch can route the
     * response; ids with no case there get no handling.
     */
    private static final int REQUEST_SERVER_CERT_INFO = 1;
    private static final int REQUEST_CERT_LOGIN = 2;
    private static final int REQUEST_SEND_EXCEPTION_LOG = 3;

    private static final int REQUEST_GET_IDN = 4;

    private final Context context;
    private final AsyncHttpRequestData httpRequest;
    /**
     * Holds the raw response body of the server-certificate request; starts empty and is only
     * overwritten by that response.
     */
    private String serverCertBase64 = "";
    /**
     * Encrypted identity string from the user-info response, decoded later with AES256Util during
     * step 5.
     */
    private String idnEnc = "";

    /**
     * Only certificates whose policy OID is in this list are returned by getCertList, via
     * setAllowOid.
     */
    private final String[] oidList = {
            "1.2.410.200004.5.2.1.2",       //개인 인증서
            "1.2.410.200004.5.2.1.1",       //개인 인증서
            "1.2.410.200004.5.1.1.5",       //사업자 인증서
            "1.2.410.200004.5.1.1.7",       //사업자 인증서
            "1.2.410.200005.1.1.1",         //은행전용 개인 인증서
            "1.2.410.200005.1.1.5",         //은행전용 개인 인증서
            "1.2.410.200004.5.4.1.1",       //범용 개인 인증서
            "1.2.410.200004.5.4.1.2",       //범용 개인 인증서
            "1.2.410.200012.1.1.1",         //범용 사업자 인증서
            "1.2.410.200012.1.1.3"          //범용 사업자 인증서
    };

    /**
     * Set by the public doCertLogin and read by the private one after the async user-info round
     * trip, so a second call before the response replaces both values.
     */
    private CertSet selectedCertSet;
    private String certPassword;

    /**
     * May be null; every callback site checks it first, so a null listener only silences results.
     */
    private final OnCertEventListener eventListener;

    /**
     * Callbacks fire from the HTTP listener or from the login steps; alerts carry user-facing
     * text, and login failure passes the raw HttpData through.
     */
    public interface OnCertEventListener
    {
        void onShowAlertMessage(String message);
        void onServerCertInfoResult(boolean success);
        void onCertLoginSuccess(String message);
        void onCertLoginFailure(HttpData httpData);
    }

    /**
     * Runs once when the class loads, before any constructor, so the crypto API is ready for every
     * instance.
     */
    static
    {
        SGAPI.init();
    }

    public CertLoginUtility(Context context, OnCertEventListener listener)
    {
        this.context = context;
        this.eventListener = listener;

        // Each instance owns its own request object; the listener is attached here, before any
        // request can be sent.
        this.httpRequest = new AsyncHttpRequestData();
        this.httpRequest.SetEventListener(this.httpRequestListener);
    }

    /**
     * Builds a fresh CertinfoList on each call, so results reflect the certificate files present
     * at call time.
     */
    public ArrayList<CertSet> getCertList()
    {
        CertinfoList certList = new CertinfoList();
        certList.setAllowOid(oidList);

        try
        {
            // Android 11+ (API level 30+)에서는 내부 스토리지만 사용
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                // On API 30 and above, certificates are loaded only from app-internal storage,
                // with no file copy first.
                certList.loadInternal(context);
            }
            else
            {
                // Below API 30 the certificate files are copied first, then loaded with the
                // no-argument load.
                CommonUtil.filesCopy(context);
                certList.load();
            }
        }
        catch (Exception e)
        {
            // Load errors are only printed, so the caller gets whatever the list holds rather than
            // an exception.
            e.printStackTrace();
        }

        return certList.getCertSetList();
    }

    /**
     * Must complete before doCertLogin. Its response fills serverCertBase64.
     */
    public void getServerCertInfoForEncryptionKey()
    {
        // Posts with no parameters; the body of the reply becomes serverCertBase64 in the
        // REQUEST_SERVER_CERT_INFO case.
        this.httpRequest.DoRequestPOST(REQUEST_SERVER_CERT_INFO, this.context.getResources().getString(R.string.cert_download_url), null, null, "CertInfo");
    }

    /**
     * Name and organization are parsed from the certificate's subject DN by the helper library.
     */
    public String getName(CertSet certSet)
    {
        return CommonUtil.getName(certSet.getSubjectDN());
    }

    public String getCertOrganizationName(CertSet certSet)
    {
        return CommonUtil.getCertOrg(certSet.getSubjectDN());
    }

    /**
     * Converts the certificate's notAfter value into the display form returned by getLastDate.
     */
    public String getCertExpireDate(CertSet certSet)
    {
        String end = certSet.getNotAfter();
        return CommonUtil.getLastDate(end);     // 만료기간
    }

    private void getIdn()
    {
        // An empty login ID is only logged; the request below is still sent with an empty User_id.
        if(BaseCommon.LoginID.isEmpty())
        {
            sendLog("_ERROR_", "주민등록_요청_아이디_empty", "CertLoginError", null);
        }
        // The user ID travels in the query string, not as a post parameter.
        String url = this.context.getResources().getString(R.string.get_idn_url) + "?User_id=" + BaseCommon.LoginID;

        this.httpRequest.DoRequestPOST(REQUEST_GET_IDN, url, null, null, "getIdn");
    }

    /** 인증서 로그인을 수행한다. */
    public void doCertLogin(CertSet certSet, String certPassword)
    {
        // Saved so the private doCertLogin can use them once the user-info response arrives.
        this.selectedCertSet = certSet;
        this.certPassword = certPassword;

        // Login continues asynchronously; nothing else happens until the REQUEST_GET_IDN response.
        getIdn();
    }

    /**
     * Runs only from the user-info response handler, after use_yn was Y and user_info was
     * non-empty, so idnEnc is set here. serverCertBase64 is filled only by the server-certificate
     * response, so that request must finish before a login or step 4 fails.
     */
    private void doCertLogin()
    {
        // Shared by all step catches; each one adds "error" and returns, so at most one entry is
        // ever written.
        Map<String, Object> exMap = new HashMap<>();
        try
        {
            // 인증서 확인
            if(selectedCertSet == null)
            {
                if (this.eventListener != null)
                    this.eventListener.onShowAlertMessage("로그인할 인증서를 선택해 주시기 바랍니다.");

                return;
            }

            // 1. Random 생성
            SGRandom sgRandom = new SGRandom();
            // Produces a 16-byte challenge, which Base64-encodes to 24 characters in step 6.
            byte[] challenge = sgRandom.generate(16);

            if(challenge == null)
            {
                if (this.eventListener != null)
                    this.eventListener.onShowAlertMessage("난수 생성에 실패하였습니다.");

                sendLog("_ERROR_", "인증서 난수 생성에 실패하였습니다.", "CertLoginError", null);

                return;
            }

            // 2. PrivateKey generate
            String certPath = this.selectedCertSet.getCertPath();

            // Declared outside the try so steps 3, 5 and 6 can use the key and certificate after
            // it.
            SGPrivateKey sgPriKey = null;
            SGCertificate sgCert = null;
            try
            {
                byte[] priKeyBuf = SGFile.readBytes(certPath + "signPri.key");
                // A wrong password, a missing file or a bad certificate file all reach the same
                // catch and are reported as a password mismatch.
                sgPriKey = SGKeyFactory.getInstance().generatePrivate(0, priKeyBuf, this.certPassword);
                byte[] certBuf = SGFile.readBytes(certPath + "signCert.der");
                sgCert = SGCertificateFactory.getInstance().generateCertificate(certBuf);
            }
            catch (Exception e)
            {
                // The full stack trace is captured as text so the remote log gets more than the
                // message.
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = sw.toString();

                String logMsg = "인증서 비밀번호가 일치하지 않습니다.";
                exMap.put("error", exceptionAsString);

                sendLog("_ERROR_", logMsg, "CertLoginError", exMap);

                if (this.eventListener != null)
                    this.eventListener.onShowAlertMessage("인증서 비밀번호가 일치하지 않습니다.\n" + e.getMessage());

                return;
            }

            // 3. Signed Random 생성
            byte[] signedMessage = null;
            try
            {
                // The signature algorithm comes from the user's own certificate, not from a fixed
                // value.
                SGSigner sgSigner = new SGSigner(sgCert.getSigAlgName());
                sgSigner.init(sgPriKey, sgCert);
                sgSigner.update(challenge);
                signedMessage = sgSigner.sign();
                sgSigner.doFinal();
            }
            catch (Exception e)
            {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = sw.toString();

                String logMsg = "인증서 전자서명 생성에 실패하였습니다.";
                exMap.put("error", exceptionAsString);

                sendLog("_ERROR_", logMsg, "CertLoginError", exMap);

                if (this.eventListener != null)
                    this.eventListener.onShowAlertMessage("전자서명 생성에 실패하였습니다.\n" + e.getMessage());

                return;
            }

            // 4. 암호화 키 생성
            SGSecretKey sgSeedKey = null;
            byte[] encKey = null;
            byte[] encIv = null;

            try
            {
                // A new symmetric key and IV are made on every login, so no key material is reused
                // between attempts.
                sgSeedKey = SGSecretKeyFactory.getInstance().generate(16, 16);

                byte[] keyData = sgSeedKey.getKey();
                byte[] ivbuf = sgSeedKey.getIv();

                // The server certificate's public key is used here; if serverCertBase64 has not
                // been filled, this step fails into the catch below.
                SGCertificate certSrc = SGCertificateFactory.getInstance().generateCertificate(SGBase64.decode(this.serverCertBase64));

                // Key and IV are each RSA-encrypted under the server certificate, producing
                // separate enckeysrc and encivsrc values.
                SGRsaCipher rsa = new SGRsaCipher("RSA");
                rsa.init(certSrc);
                encKey = rsa.doFinal(keyData);

                rsa = new SGRsaCipher("RSA");
                rsa.init(certSrc);
                encIv = rsa.doFinal(ivbuf);
            }
            catch (Exception e)
            {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = sw.toString();

                String logMsg = "인증서 공개키 암호화에 실패하였습니다.";
                exMap.put("error", exceptionAsString);

                sendLog("_ERROR_", logMsg, "CertLoginError", exMap);

                if (this.eventListener != null)
                    this.eventListener.onShowAlertMessage("공개키 암호화에 실패하였습니다.\n" + e.getMessage());

                return;
            }

            // 5. Signed Random과 사용자 정보 암호화
            byte[] encSignedMessage = null;
            byte[] encIDN = null;
            String idnDec = "";
            try
            {
                // Both the random value and the identity are encrypted under the same SEED key and
                // IV, each with a new cipher instance.
                SGBlockCipher seed = new SGBlockCipher("SEED/CBC/PKCS5");
                // Mode 1 here is the encryption mode, matching the encrypt-then-send flow of this
                // step.
                seed.init(1, sgSeedKey);
                // The value placed in encrandomsrc is the private key's getRandom output, not the
                // signature from step 3.
                encSignedMessage = seed.doFinal(sgPriKey.getRandom());

                seed = new SGBlockCipher("SEED/CBC/PKCS5");
                seed.init(1, sgSeedKey);
                // 주민번호 암호화값 복호화
                AES256Util aes256 = new AES256Util(this.context);
                idnDec = aes256.decode(this.idnEnc);
                // An empty decoded identity still encrypts to one padded block, so the request
                // proceeds and the empty case is only logged.
                encIDN = seed.doFinal(idnDec.getBytes());

                // 복호화한 주민번호 비어있으면 정보 전송
                if(idnDec.isEmpty())
                {
                    // exMap is still empty here, since any earlier step failure would already have
                    // returned.
                    sendLog("_ERROR_", "주민번호_비어있음", "CertLoginError", exMap);
                }
            }
            catch (Exception e)
            {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = sw.toString();

                String logMsg = "인증서 본인확인 정보 암호화에 실패하였습니다.";
                exMap.put("error", exceptionAsString);

                sendLog("_ERROR_", logMsg, "CertLoginError", exMap);

                if (this.eventListener != null)
                    this.eventListener.onShowAlertMessage("본인확인 정보 암호화에 실패하였습니다.\n" + e.getMessage());

                return;
            }

            // 6. 웹서버로 데이터 전송.
            String challengesrc = SGBase64.encode(challenge);
            String userSignCertsrc = SGBase64.encode(sgCert.getEncoded());
            String signsrc = SGBase64.encode(signedMessage);
            // Null results become empty strings so each of the seven parameters is always present
            // in the post.
            String encrandomsrc = (encSignedMessage != null) ? SGBase64.encode(encSignedMessage) : "";
            String enckeysrc = (encKey != null) ? SGBase64.encode(encKey) : "";
            String encivsrc = (encIv != null) ? SGBase64.encode(encIv) : "";
            String encidnsrc = (encIDN != null) ? SGBase64.encode(encIDN) : "";
            try
            {
                // All values are Base64 strings in a form post; the outcome arrives in the
                // REQUEST_CERT_LOGIN case.
                String url = this.context.getResources().getString(R.string.cert_login_url);
                List<NameValuePair> postParameters = new ArrayList<>();
                postParameters.add(new BasicNameValuePair("challengesrc", challengesrc));
                postParameters.add(new BasicNameValuePair("userSignCertsrc", userSignCertsrc));
                postParameters.add(new BasicNameValuePair("signsrc", signsrc));
                postParameters.add(new BasicNameValuePair("encrandomsrc", encrandomsrc));
                postParameters.add(new BasicNameValuePair("enckeysrc", enckeysrc));
                postParameters.add(new BasicNameValuePair("encivsrc", encivsrc));
                postParameters.add(new BasicNameValuePair("encidnsrc", encidnsrc));

                this.httpRequest.DoRequestPOST(REQUEST_CERT_LOGIN, url, postParameters, null, "CertLogin");
            }
            catch(Exception e)
            {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = sw.toString();

                String logMsg = "인증서 로그인 서버 전송 에러";
                exMap.put("error", exceptionAsString);

                sendLog("_ERROR_", logMsg, "CertLoginError", exMap);

                if (this.eventListener != null)
                    this.eventListener.onShowAlertMessage("인증서 로그인 서버 전송 에러\n" + e.getMessage());

                return;
            }
        }
        catch (Exception e)
        {
            // Catches failures outside the step blocks, such as the challenge generation or the
            // Base64 encoding in step 6.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();

            String logMsg = "인증서 로그인 에러";
            exMap.put("error", exceptionAsString);

            sendLog("_ERROR_", logMsg, "CertLoginError", exMap);

            if (this.eventListener != null)
                this.eventListener.onShowAlertMessage("인증서 로그인 에러\n" + e.getMessage());
        }
    }

    /**
     * Runs for every response on httpRequest and reads or writes the same fields as the login
     * methods.
     */
    private final IAsyncHttpRequestData httpRequestListener = new IAsyncHttpRequestData()
    {
        @Override
        public void AsyncRequestDataResult(HttpData httpData)
        {
            switch(httpData.id)
            {
                case REQUEST_GET_IDN:
                {
                    Log.w("DEBUG", "REQUEST_GET_IDN httpData received");
                    // Accepts "Y" in any case after trimming, so "y" or " Y " both count as
                    // allowed.
                    if("Y".equalsIgnoreCase(httpData.GetJsonValue("use_yn", "").trim()))
                    {
                        // A missing user_info key defaults to "", which leads to the
                        // get_idn_fail_msg alert instead of a login.
                        CertLoginUtility.this.idnEnc = httpData.GetJsonValue("user_info", "").trim();

                        if(CertLoginUtility.this.idnEnc.isEmpty())
                        {
                            String alertMessage = context.getString(R.string.get_idn_fail_msg);
                            if (CertLoginUtility.this.eventListener != null)
                                CertLoginUtility.this.eventListener.onShowAlertMessage(alertMessage);
                        }
                        else
                        {
                            CertLoginUtility.this.idnEnc = CertLoginUtility.this.idnEnc.trim(); // 앞뒤 공백 제거
                            // Only this path reaches the private login, so it runs only after a
                            // usable identity value.
                            doCertLogin();
                        }
                    }
                    else
                    {
                        // The raw response body is logged along with the error for diagnosis.
                        String errorMessage = "휴사평_주민번호_가져오기_에러";
                        Map<String, Object> map = new HashMap<>();
                        map.put("error", errorMessage);
                        map.put("response", httpData.data);
                        CertLoginUtility.this.sendLog("_ERROR_", "주민번호_에러", "CertLoginError", map);

                        // Server-supplied return_msg is shown first; the network-failure string is
                        // used only when it is empty.
                        String alertMessage = httpData.GetJsonValue("return_msg", "");
                        if(alertMessage.isEmpty())
                            alertMessage = context.getString(R.string.get_idn_network_fail_msg);

                        if (CertLoginUtility.this.eventListener != null)
                            CertLoginUtility.this.eventListener.onShowAlertMessage(alertMessage);
                    }
                }
                break;

                case REQUEST_SERVER_CERT_INFO:
                {
                    // Stored before the check, so a failed request still overwrites any earlier
                    // certificate value.
                    CertLoginUtility.this.serverCertBase64 = httpData.data;
                    // TextUtils.isEmpty treats null and "" alike; in that case only an alert fires
                    // and onServerCertInfoResult is not called.
                    if(TextUtils.isEmpty(CertLoginUtility.this.serverCertBase64))
                    {
                        String errorMessage = "서버_인증서_정보_요청_키_없음";
                        Map<String, Object> map = new HashMap<>();
                        map.put("error", errorMessage);
                        CertLoginUtility.this.sendLog("_ERROR_", "인증서 로그인 에러", "CertLoginError", map);

                        if (CertLoginUtility.this.eventListener != null)
                            CertLoginUtility.this.eventListener.onShowAlertMessage("SERVER_CERT_GET_FAIL");
                    }
                    else
                    {
                        // With a body present, success still needs an HTTP 200; a missing response
                        // or other status reports false.
                        if (CertLoginUtility.this.eventListener != null)
                            CertLoginUtility.this.eventListener.onServerCertInfoResult(httpData.httpResponse != null && httpData.httpResponse.getStatusLine().getStatusCode() == 200);
                    }
                }
                break;

                case REQUEST_CERT_LOGIN:
                {
                    // A null body becomes "" and is trimmed, so " true\n" becomes "true" and
                    // succeeds, while "TRUE" or "" fail because equals is case-sensitive.
                    String resultValue = (httpData.data == null) ? "" : httpData.data.trim();
                    boolean success = "true".equals(resultValue);

                    if(success)
                    {
                        // The success message joins the trimmed result and the post parameters
                        // with a newline.
                        String msg = resultValue + "\n" + httpData.postParam.toString();
                        if (CertLoginUtility.this.eventListener != null)
                            CertLoginUtility.this.eventListener.onCertLoginSuccess(msg);
                    }
                    else
                    {
                        if (CertLoginUtility.this.eventListener != null)
                            CertLoginUtility.this.eventListener.onCertLoginFailure(httpData);
                    }
                }
                break;
            }
        }
    };

    /**
     * All error reports go through LogWrapper with the category, message, error type and optional
     * map passed unchanged.
     */
    private void sendLog(String logCategory, String logMessage, String errType, Map<String, Object> eventMap)
    {
        LogWrapper.getInstance(this.context).sendLog(logCategory, logMessage, errType, eventMap);
    }
}
