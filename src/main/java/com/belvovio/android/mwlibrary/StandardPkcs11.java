/*
 * Exposes a native PKCS#11 library to Java through JNA. Each C_ method widens its long handles,
 * IDs and lengths into NativeLong, forwards them to the matching static Pkcs11_JNA function and
 * returns the int result code unchanged. Output arrays go through a native LongArray buffer and
 * are copied back into the caller's long[] afterwards. An instance comes from Builder, which
 * attaches the library, and tearDown detaches it. Under PKCS#11, C_Initialize comes before the
 * other C_ calls and C_Finalize after them. The device methods keep the selected reader in
 * PreferencesManager, using the context held by the superclass.
 */
package com.belvovio.android.mwlibrary;

import android.content.Context;
import android.content.Intent;

import com.belvovio.android.scardlibrary.manager.PreferencesManager;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

public class StandardPkcs11 extends Pkcs11Interface {


    /**
     * Holds only the Context. Every build() constructs a new instance that attaches the library
     * named "mwlibrary" again.
     */
    static class Builder {

        Context context;

        public Builder (Context context) {
            this.context = context;
        }

        public StandardPkcs11 build() throws Pkcs11Exception {
            return new StandardPkcs11(context, "mwlibrary");
        }
    }

    /**
     * Private, so instances come only from Builder. super(context) runs before attach. If attach
     * throws Pkcs11Exception, the constructor throws and no instance is returned.
     */
    private StandardPkcs11(Context context, String libraryName) throws Pkcs11Exception {
        super(context);
        attach(libraryName);
    }

    /**
     * Undoes the attach performed in the constructor.
     */
    public void tearDown() {
        detach();
    }

    /**
     * A null argument passes no initialization arguments, which PKCS#11 treats as the default
     * initialization.
     */
    public int C_Initialize() {
        return Pkcs11_JNA.C_Initialize(null);
    }

    public int C_Finalize() {
        return Pkcs11_JNA.C_Finalize(null);
    }

    public int C_GetInfo(CryptokiInfo pInfo) {
        return Pkcs11_JNA.C_GetInfo(pInfo);
    }

    /**
     * Supports the PKCS#11 two-call pattern. With a null pSlotList, no buffer is made and the
     * native call only reports the count in pulCount; a second call can then pass an array of that
     * size. A non-null array is wrapped in a LongArray, filled natively, then copied back whatever
     * retVal is.
     */
    public int C_GetSlotList(byte tokenPresent, long[] pSlotList,
                             LongRef pulCount) {
        LongArray slots = null;
        if (pSlotList != null)
            slots = new LongArray(pSlotList);
        int retVal = Pkcs11_JNA.C_GetSlotList(tokenPresent, slots, pulCount);
        if (slots != null) {
            copyLongArray(slots, pSlotList);
        }
        return retVal;
    }

    /**
     * NativeLong matches the platform's C long width, which is the size of the native slot ID.
     */
    public int C_GetSlotInfo(long slotID, SlotInfo pInfo) {
        return Pkcs11_JNA.C_GetSlotInfo(new NativeLong(slotID), pInfo);
    }

    public int C_GetTokenInfo(long slotID, TokenInfo pInfo) {
        return Pkcs11_JNA.C_GetTokenInfo(new NativeLong(slotID), pInfo);
    }

    /**
     * Follows the same null-for-count, buffer-then-copy-back pattern as C_GetSlotList.
     */
    public int C_GetMechanismList(long slotID, long[] pMechanismList,
                                  LongRef pulCount) {
        LongArray mechanisms = null;
        if (pMechanismList != null)
            mechanisms = new LongArray(pMechanismList);
        int retVal = Pkcs11_JNA.C_GetMechanismList(new NativeLong(slotID), mechanisms, pulCount);
        if (mechanisms != null)
            copyLongArray(mechanisms, pMechanismList);
        return retVal;
    }

    public int C_GetMechanismInfo(long slotID, long type, MechanismInfo pInfo) {
        return Pkcs11_JNA.C_GetMechanismInfo(new NativeLong(slotID), new NativeLong(type), pInfo);
    }

    /**
     * The PIN bytes and ulPinLen go through separately, so the native side reads ulPinLen bytes
     * whatever the array's length.
     */
    public int C_InitPIN(long hSession, byte[] pPin, long ulPinLen) {
        return Pkcs11_JNA.C_InitPIN(new NativeLong(hSession), pPin, new NativeLong(ulPinLen));
    }

    public int C_SetPIN(long hSession, byte[] pOldPin, long ulOldLen,
                        byte[] pNewPin, long ulNewLen) {
        return Pkcs11_JNA.C_SetPIN(new NativeLong(hSession), pOldPin, new NativeLong(ulOldLen),
                pNewPin, new NativeLong(ulNewLen));
    }

    /**
     * pApplication and notify go to the native side unchanged, and the new session handle is
     * written into phSession.
     */
    public int C_OpenSession(long slotID, long flags, Pointer pApplication,
                             NotifyCallback notify, LongRef phSession) {
        return Pkcs11_JNA.C_OpenSession(new NativeLong(slotID), new NativeLong(flags), pApplication,
                notify, phSession);
    }

    public int C_CloseSession(long hSession) {
        return Pkcs11_JNA.C_CloseSession(new NativeLong(hSession));
    }

    public int C_CloseAllSessions(long slotID) {
        return Pkcs11_JNA.C_CloseAllSessions(new NativeLong(slotID));
    }

    public int C_GetSessionInfo(long hSession, SessionInfo pInfo) {
        return Pkcs11_JNA.C_GetSessionInfo(new NativeLong(hSession), pInfo);
    }

    public int C_Login(long hSession, long userType, byte[] pPin,
                       long ulPinLen) {
        return Pkcs11_JNA.C_Login(new NativeLong(hSession), new NativeLong(userType), pPin,
                new NativeLong(ulPinLen));
    }

    public int C_Logout(long hSession) {
        return Pkcs11_JNA.C_Logout(new NativeLong(hSession));
    }

    public int C_CreateObject(long hSession, Template pTemplate, long ulCount,
                              LongRef phObject) {
        return Pkcs11_JNA.C_CreateObject(new NativeLong(hSession), pTemplate, new NativeLong(ulCount), phObject);
    }

    public int C_DestroyObject(long hSession, long hObject) {
        return Pkcs11_JNA.C_DestroyObject(new NativeLong(hSession), new NativeLong(hObject));
    }

    public int C_GetObjectSize(long hSession, long hObject, LongRef pulSize) {
        return Pkcs11_JNA.C_GetObjectSize(new NativeLong(hSession), new NativeLong(hObject), pulSize);
    }

    /**
     * Of the methods here that take a Template, this is the only one that calls pTemplate.update()
     * after the native call. It runs whatever the result code is.
     */
    public int C_GetAttributeValue(long hSession, long hObject,
                                   Template pTemplate, long ulCount) {
        int res = Pkcs11_JNA.C_GetAttributeValue(new NativeLong(hSession), new NativeLong(hObject), pTemplate, new NativeLong
                (ulCount));
        pTemplate.update();
        return res;
    }

    public int C_SetAttributeValue(long hSession, long hObject,
                                   Template pTemplate, long ulCount) {
        return Pkcs11_JNA.C_SetAttributeValue(new NativeLong(hSession), new NativeLong(hObject), pTemplate,
                new NativeLong(ulCount));
    }

    /**
     * Starts a search. PKCS#11 expects C_FindObjects to follow, possibly several times, and then
     * C_FindObjectsFinal.
     */
    public int C_FindObjectsInit(long hSession, Template pTemplate,
                                 long ulCount) {
        return Pkcs11_JNA.C_FindObjectsInit(new NativeLong(hSession), pTemplate, new NativeLong(ulCount));
    }

    /**
     * ulMaxObjectCount is passed as given, not taken from phObject.length. The copy-back still
     * covers the whole array, so slots past pulObjectCount receive whatever the buffer holds.
     */
    public int C_FindObjects(long hSession, long[] phObject,
                             long ulMaxObjectCount, LongRef pulObjectCount) {
        LongArray objects = null;
        if (phObject != null)
            objects = new LongArray(phObject);
        int res = Pkcs11_JNA.C_FindObjects(new NativeLong(hSession), objects, new NativeLong(ulMaxObjectCount), pulObjectCount);
        if (objects != null)
            copyLongArray(objects, phObject);
        return res;
    }

    public int C_FindObjectsFinal(long hSession) {
        return Pkcs11_JNA.C_FindObjectsFinal(new NativeLong(hSession));
    }



    /**
     * Under PKCS#11, this Init call binds the mechanism and key to the session, and the following
     * C_Encrypt uses them.
     */
    public int C_EncryptInit(long hSession, Mechanism pMechanism, long hKey) {
        return Pkcs11_JNA.C_EncryptInit(new NativeLong(hSession), pMechanism, new NativeLong(hKey));
    }

    /**
     * pulEncryptedDataLen carries the output size. With a null pEncryptedData, PKCS#11 reports the
     * size needed without encrypting.
     */
    public int C_Encrypt(long hSession, byte[] pData, long ulDataLen,
                         byte[] pEncryptedData, LongRef pulEncryptedDataLen) {
        return Pkcs11_JNA.C_Encrypt(new NativeLong(hSession), pData, new NativeLong(ulDataLen), pEncryptedData,
                pulEncryptedDataLen);
    }

    public int C_DecryptInit(long hSession, Mechanism pMechanism, long hKey) {
        return Pkcs11_JNA.C_DecryptInit(new NativeLong(hSession), pMechanism, new NativeLong(hKey));
    }

    /**
     * Follows the same size-query convention as C_Encrypt, using pulDataLen.
     */
    public int C_Decrypt(long hSession, byte[] pEncryptedData,
                         long ulEncryptedDataLen, byte[] pData, LongRef pulDataLen) {
        return Pkcs11_JNA.C_Decrypt(new NativeLong(hSession), pEncryptedData, new NativeLong(ulEncryptedDataLen),
                pData, pulDataLen);
    }

    public int C_DigestInit(long hSession, Mechanism pMechanism) {
        return Pkcs11_JNA.C_DigestInit(new NativeLong(hSession), pMechanism);
    }

    /**
     * Needs a prior C_DigestInit on the same session.
     */
    public int C_Digest(long hSession, byte[] pData, long ulDataLen,
                        byte[] pDigest, LongRef pulDigestLen) {
        return Pkcs11_JNA.C_Digest(new NativeLong(hSession), pData, new NativeLong(ulDataLen), pDigest, pulDigestLen);
    }

    public int C_SignInit(long hSession, Mechanism pMechanism, long hKey) {
        return Pkcs11_JNA.C_SignInit(new NativeLong(hSession), pMechanism, new NativeLong(hKey));
    }

    /**
     * Needs a prior C_SignInit on the same session. pulSignatureLen returns the signature length.
     */
    public int C_Sign(long hSession, byte[] pData, long ulDataLen,
                      byte[] pSignature, LongRef pulSignatureLen) {
        return Pkcs11_JNA.C_Sign(new NativeLong(hSession), pData, new NativeLong(ulDataLen), pSignature, pulSignatureLen);
    }

    /**
     * Both attribute counts are passed separately from their templates. The two new key handles
     * come back through phPublicKey and phPrivateKey.
     */
    public int C_GenerateKeyPair(long hSession, Mechanism pMechanism,
                                 Template pPublicKeyTemplate, long ulPublicKeyAttributeCount,
                                 Template pPrivateKeyTemplate, long ulPrivateKeyAttributeCount,
                                 LongRef phPublicKey, LongRef phPrivateKey) {
        return Pkcs11_JNA.C_GenerateKeyPair(new NativeLong(hSession), pMechanism, pPublicKeyTemplate,
                new NativeLong(ulPublicKeyAttributeCount), pPrivateKeyTemplate,
                new NativeLong(ulPrivateKeyAttributeCount), phPublicKey, phPrivateKey);
    }


    /**
     * A null name clears the stored configuration. Otherwise the name and device_type 1 are put in
     * an Intent, which is handed to saveConfiguration.
     */
    public void setDevice(String deviceName) {
        if (deviceName == null) PreferencesManager.resetConfiguration(context);
        else {
            Intent intent = new Intent();
            intent.putExtra("device_name", deviceName);
            intent.putExtra("device_type", 1);
            PreferencesManager.saveConfiguration(context, intent);
        }
    }

    public String getDevice() {
        return PreferencesManager.getDeviceName(context);
    }

    public Boolean isDevicePaired() {
        return PreferencesManager.isPaired(context);
    }


    /**
     * The number of elements copied is set by the destination array's length. Each element is read
     * as an 8-byte long at offset i*8 from the buffer's pointer; for example, i = 2 reads offset
     * 16.
     */
    private void copyLongArray(LongArray la, long[] longArray) {
        for (int i = 0; i < longArray.length; i++) {
            longArray[i] = la.getPointer().getLong(i * 8);
        }
    }
}
