/*
 * Archives one detection as an AES-256-encrypted zip built in memory. The zip holds a
 * detection.json entry with the detection serialized without its images, then one entry per image.
 * It is written under a per-day folder of storageFolder, with a .sha file holding the SHA-512 of
 * the zip bytes beside it. The detection gets its images back whatever happens.
 */
package art.servers.gost.access.utils;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection;
import art.library.model.devices.gost.access.types.AccessEnforcement_Detection_Image;
import art.library.utils.licence.Licence;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.zip.CRC32;

import javax.xml.bind.DatatypeConverter;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class ZIP {

    /**
     * Exceptions from serialization, zipping or file writing reach the caller after the finally
     * has run.
     */
    public static void zip(AccessEnforcement_Detection detection, String password, String storageFolder) throws Exception {

        ByteArrayOutputStream bos = null;
        ZipOutputStream zos = null;
        List<AccessEnforcement_Detection_Image> images = detection.images;
        try {
            SimpleDateFormat formato1 = new SimpleDateFormat("yyyy/MM/dd");
            SimpleDateFormat formato2 = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            CRC32 crc = new CRC32();
            bos = new ByteArrayOutputStream();
            // The password argument passes through Licence.decrypt, and its result is the zip
            // password.
            zos = new ZipOutputStream(new BufferedOutputStream(bos), Licence.decrypt(password).toCharArray());
            // One ZipParameters serves every entry, and only name and CRC change per entry, so all
            // entries share DEFLATE at the fast level and AES-256.
            ZipParameters zipParameters = new ZipParameters();
            zipParameters.setCompressionMethod(CompressionMethod.DEFLATE);
            zipParameters.setCompressionLevel(CompressionLevel.FAST);
            zipParameters.setEncryptFiles(true);
            zipParameters.setEncryptionMethod(EncryptionMethod.AES);
            zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
            // Images are detached so the JSON excludes their binary data; the finally restores
            // them, whether or not the zip is written.
            detection.images = null;
            byte[] data = Serialization.toPrettyString(detection).getBytes();
            zipParameters.setFileNameInZip("detection.json");
            crc.reset();
            crc.update(data);
            zipParameters.setEntryCRC(crc.getValue());
            zos.putNextEntry(zipParameters);
            zos.write(data);
            zos.closeEntry();
            if (images != null) {
                for (AccessEnforcement_Detection_Image image : images) {
                    // The entry name is the image name with its format as extension: name front
                    // and format jpg give front.jpg.
                    zipParameters.setFileNameInZip(image.name + "." + image.format);
                    crc.reset();
                    crc.update(image.data);
                    zos.putNextEntry(zipParameters);
                    // Here the CRC is set after putNextEntry, unlike the JSON entry above, where
                    // it is set before.
                    zipParameters.setEntryCRC(crc.getValue());
                    zos.write(image.data);
                    zos.closeEntry();
                }
            }
            bos.flush();
            bos.close();
            zos.flush();
            // Closing the zip stream writes its closing records and flushes the buffer into bos,
            // so toByteArray has to come after it; closing the ByteArrayOutputStream first has no
            // effect.
            zos.close();
            byte[] zipdata = bos.toByteArray();
            // The path is storageFolder, then the timestamp as yyyy/MM/dd, which makes three
            // nested folders, then the timestamp to the millisecond as file name; mkdirs creates
            // missing folders.
            File destination = new File(storageFolder + "/" + formato1.format(detection.timestamp) + "/" + formato2.format(detection.timestamp) + ".zip");
            destination.getParentFile().mkdirs();
            Files.write(destination.toPath(), zipdata);

            File destination1 = new File(storageFolder + "/" + formato1.format(detection.timestamp) + "/" + formato2.format(detection.timestamp) + ".sha");
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
            messageDigest.reset();
            messageDigest.update(zipdata);
            // Upper-case hex, 128 characters for the 64 digest bytes, saved under the zip's base
            // name with the .sha extension.
            String sha512 = DatatypeConverter.printHexBinary(messageDigest.digest());
            Files.write(destination1.toPath(), sha512.getBytes());

        } finally {
            detection.images = images;
            // bos and zos are still null if the failure comes before they are created; each catch
            // absorbs that exception and any from a second close.
            try {
                bos.close();
            } catch (Exception e) {
                // Do nothing
            }
            try {
                zos.close();
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

}
