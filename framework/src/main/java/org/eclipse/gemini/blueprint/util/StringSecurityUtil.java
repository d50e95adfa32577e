/*
 * Encrypts and decrypts strings with Triple DES (DESede) under a key derived from the passphrase
 * given to the constructor. Text becomes UTF-8 bytes, is encrypted, then Base64 MIME-encoded, and
 * decoding reverses those steps. The key is built lazily on the first encode or decode and then
 * reused by the instance.
 */
package org.eclipse.gemini.blueprint.util;

import java.security.Key;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class StringSecurityUtil {
    private static final String STRING_ENCODER = "UTF-8";
    private static final String SECURITY_ALGORITHM = "DESede";
    /**
     * Null until initKey succeeds; both private cipher methods rely on it being set first.
     */
    private Key key;
    private String securityKey;
    
    public StringSecurityUtil(String securityKey){
        this.securityKey=securityKey;
    }

    private void initKey() {
        if (key == null) {
            try{
                byte[] rawkey = securityKey.getBytes(STRING_ENCODER);
                byte[] desKey = new byte[24];
                // 3DES 密钥长度是192bits 也即24bytes
                int keylen = rawkey.length > 24 ? 24 : rawkey.length;
    
                System.arraycopy(rawkey, 0, desKey, 0, keylen);
                DESedeKeySpec dks = new DESedeKeySpec(desKey);
                SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance(SECURITY_ALGORITHM);
                key = keyFactory.generateSecret(dks);
            }catch(Exception e){
                e.printStackTrace();
                // The failure is rethrown unchecked and key stays null, so a later call tries to
                // build it again.
                throw new RuntimeException("getKey key error",e);
            }
        }
    }

    public  String encode(String str) {
        byte[] byteMi = null;
        byte[] byteMing = null;
        initKey();
        try {
            byteMing = str.getBytes(STRING_ENCODER);
            byteMi = this.encode(byteMing);
            // The MIME encoder splits output into lines of at most 76 characters, and decode uses
            // the MIME decoder, which skips those line breaks.
            return Base64.getMimeEncoder().encodeToString(byteMi);

        }
        catch (Exception e) {
           e.printStackTrace();
           throw new RuntimeException("encode String  error",e);
        }
    }

    public  String decode(String str) {
        byte[] byteMing = null;
        byte[] byteMi = null;
        initKey();

        try {
            byteMi = Base64.getMimeDecoder().decode(str);
            byteMing = this.decode(byteMi);
            return new String(byteMing, STRING_ENCODER);
        }
        catch (Exception e) {
           e.printStackTrace();
           throw new RuntimeException("decode String  error",e);
        }
    }

    private  byte[] encode(byte[] data) {
        byte[] byteFina = null;
        
        try {
            // A new Cipher is made on each call, so calls share nothing but the key, and naming
            // only the algorithm leaves mode and padding to the provider's defaults.
            Cipher cipher = Cipher.getInstance(SECURITY_ALGORITHM);

            cipher.init(Cipher.ENCRYPT_MODE, key);

            byteFina = cipher.doFinal(data);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return byteFina;

    }

    private  byte[] decode(byte[] encData) {
        byte[] byteFina = null;
        try {
            Cipher cipher = Cipher.getInstance(SECURITY_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key);
            byteFina = cipher.doFinal(encData);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return byteFina;

    }

    public static void main(String[] args) {
        StringSecurityUtil t=new StringSecurityUtil("12345678");
        String s = t.encode("123456");
        System.out.println(s);
        System.out.println(t.decode(s));
    }
}
