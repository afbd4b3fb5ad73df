package com.jxdinfo.hussar.support.oss.core.support.util;

import com.jxdinfo.hussar.support.oss.core.support.vo.FileEncryptVo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.util.StreamUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * Stand-in for the Hussar platform class of this name: only what the cloud plug-in calls.
 * Files of a security level are stored AES-encrypted with a random key per file.
 */
public final class OssCascadeUtils {

    private static final String ALGORITHM = "AES";

    private static final File TEMP_DIR = new File(System.getProperty("java.io.tmpdir"), "hussar-oss");

    private OssCascadeUtils() {
    }

    /**
     * Encrypts the file under a new key into encryptFileTempPath(id, suffix); answers the key and a stream of that file.
     */
    public static FileEncryptVo encryptFileToInputStream(Long id, String suffix, MultipartFile file) throws IOException, GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
        generator.init(128);
        byte[] key = generator.generateKey().getEncoded();
        String encryptPath = encryptFileTempPath(id, suffix);
        try (InputStream in = file.getInputStream(); OutputStream out = cipherTo(encryptPath, Cipher.ENCRYPT_MODE, key)) {
            StreamUtils.copy(in, out);
        }
        FileEncryptVo vo = new FileEncryptVo();
        vo.setEncryptKey(Base64.getEncoder().encodeToString(key));
        vo.setEncryptInputStream(new FileInputStream(encryptPath));
        return vo;
    }

    /**
     * Decrypts the stream with the stored key into the plain file tempPath(id, suffix).
     */
    public static File decryptInputStreamToFile(Long id, String suffix, InputStream in, String encryptKey) throws IOException, GeneralSecurityException {
        String plainPath = tempPath(id, suffix);
        try (OutputStream out = cipherTo(plainPath, Cipher.DECRYPT_MODE, Base64.getDecoder().decode(encryptKey))) {
            StreamUtils.copy(in, out);
        }
        return new File(plainPath);
    }

    public static String tempPath(Long id, String suffix) {
        return new File(tempDir(), id + suffix).getPath();
    }

    public static String encryptFileTempPath(Long id, String suffix) {
        return new File(tempDir(), id + ".encrypt" + suffix).getPath();
    }

    /**
     * "a\\b", "/a/b/" -> "a/b/"
     */
    public static String formatDirectoryPath(String dir) {
        String path = dir.replace('\\', '/').replaceAll("/+", "/").replaceAll("^/|/$", "");
        return path.isEmpty() ? "" : path + "/";
    }

    /**
     * ("x.txt", 1) -> "x(1).txt"
     */
    public static String generateCountedName(String fileName, int count) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName + "(" + count + ")" : fileName.substring(0, dot) + "(" + count + ")" + fileName.substring(dot);
    }

    private static File tempDir() {
        TEMP_DIR.mkdirs();
        return TEMP_DIR;
    }

    private static OutputStream cipherTo(String path, int mode, byte[] key) throws IOException, GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(mode, new SecretKeySpec(key, ALGORITHM));
        return new CipherOutputStream(new FileOutputStream(path), cipher);
    }
}
