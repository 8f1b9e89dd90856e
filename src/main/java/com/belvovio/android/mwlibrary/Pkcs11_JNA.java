/*
 * Direct-mapped Cryptoki entry points. Each returns the raw int result code, which callers must
 * check themselves. Until Pkcs11Interface.attach registers the class, calling any of them throws
 * UnsatisfiedLinkError. JNA writes a Structure argument to native memory before the call and reads
 * it back afterwards, so info objects come back filled.
 */
package com.belvovio.android.mwlibrary;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

/**
 * The Cryptoki functions, mapped directly (JNA direct mapping, bound by
 * {@link Pkcs11Interface#attach}); CK_ULONG is a NativeLong.
 */
final class Pkcs11_JNA {

    /**
     * Not instantiable; only the static natives are used.
     */
    private Pkcs11_JNA() {
    }

    static native int C_Initialize(Pointer pInitArgs);
    static native int C_Finalize(Pointer pReserved);
    static native int C_GetInfo(CryptokiInfo pInfo);
    /**
     * Two-call pattern: with a null list, pulCount receives the number of slots; a LongArray of
     * that size is then passed to be filled.
     */
    static native int C_GetSlotList(byte tokenPresent, LongArray pSlotList, LongRef pulCount);
    static native int C_GetSlotInfo(NativeLong slotID, SlotInfo pInfo);
    static native int C_GetTokenInfo(NativeLong slotID, TokenInfo pInfo);
    /**
     * Same two-call pattern as C_GetSlotList, for the mechanism types of one slot.
     */
    static native int C_GetMechanismList(NativeLong slotID, LongArray pMechanismList, LongRef pulCount);
    static native int C_GetMechanismInfo(NativeLong slotID, NativeLong type, MechanismInfo pInfo);
    /**
     * The PIN length is passed separately and is not checked against the array here, so it must
     * not exceed the array's length.
     */
    static native int C_InitPIN(NativeLong hSession, byte[] pPin, NativeLong ulPinLen);
    static native int C_SetPIN(NativeLong hSession, byte[] pOldPin, NativeLong ulOldLen, byte[] pNewPin, NativeLong ulNewLen);
    /**
     * The notify object must stay referenced on the Java side while the session is open, because
     * JNA drops a callback once it is garbage collected.
     */
    static native int C_OpenSession(NativeLong slotID, NativeLong flags, Pointer pApplication, NotifyCallback notify, LongRef phSession);
    static native int C_CloseSession(NativeLong hSession);
    static native int C_CloseAllSessions(NativeLong slotID);
    static native int C_GetSessionInfo(NativeLong hSession, SessionInfo pInfo);
    static native int C_Login(NativeLong hSession, NativeLong userType, byte[] pPin, NativeLong ulPinLen);
    static native int C_Logout(NativeLong hSession);
    /**
     * ulCount must equal the Template's size; phObject receives the new object's handle.
     */
    static native int C_CreateObject(NativeLong hSession, Template pTemplate, NativeLong ulCount, LongRef phObject);
    static native int C_DestroyObject(NativeLong hSession, NativeLong hObject);
    static native int C_GetObjectSize(NativeLong hSession, NativeLong hObject, LongRef pulSize);
    /**
     * With null value pointers the call reports only lengths; Template.update, allocate and a
     * second call then fetch the values.
     */
    static native int C_GetAttributeValue(NativeLong hSession, NativeLong hObject, Template pTemplate, NativeLong ulCount);
    static native int C_SetAttributeValue(NativeLong hSession, NativeLong hObject, Template pTemplate, NativeLong ulCount);
    static native int C_FindObjectsInit(NativeLong hSession, Template pTemplate, NativeLong ulCount);
    /**
     * Valid only between C_FindObjectsInit and C_FindObjectsFinal; ulMaxObjectCount must not
     * exceed the LongArray's element count.
     */
    static native int C_FindObjects(NativeLong hSession, LongArray phObject, NativeLong ulMaxObjectCount, LongRef pulObjectCount);
    static native int C_FindObjectsFinal(NativeLong hSession);
    static native int C_EncryptInit(NativeLong hSession, Mechanism pMechanism, NativeLong hKey);
    /**
     * The length reference carries the output buffer's size in and the written length out; a null
     * output array asks only for the length.
     */
    static native int C_Encrypt(NativeLong hSession, byte[] pData, NativeLong ulDataLen, byte[] pEncryptedData, LongRef pulEncryptedDataLen);
    static native int C_DecryptInit(NativeLong hSession, Mechanism pMechanism, NativeLong hKey);
    static native int C_Decrypt(NativeLong hSession, byte[] pEncryptedData, NativeLong ulEncryptedDataLen, byte[] pData, LongRef pulDataLen);
    static native int C_DigestInit(NativeLong hSession, Mechanism pMechanism);
    static native int C_Digest(NativeLong hSession, byte[] pData, NativeLong ulDataLen, byte[] pDigest, LongRef pulDigestLen);
    static native int C_SignInit(NativeLong hSession, Mechanism pMechanism, NativeLong hKey);
    /**
     * Needs a prior C_SignInit on the same session, and follows the same size-in, length-out rule
     * as C_Encrypt.
     */
    static native int C_Sign(NativeLong hSession, byte[] pData, NativeLong ulDataLen, byte[] pSignature, LongRef pulSignatureLen);
    /**
     * Each attribute count must match the size of its Template; the two references receive the new
     * key handles.
     */
    static native int C_GenerateKeyPair(NativeLong hSession, Mechanism pMechanism, Template pPublicKeyTemplate,
                                        NativeLong ulPublicKeyAttributeCount, Template pPrivateKeyTemplate,
                                        NativeLong ulPrivateKeyAttributeCount, LongRef phPublicKey, LongRef phPrivateKey);
}
