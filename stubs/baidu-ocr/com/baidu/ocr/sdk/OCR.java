// Stand-in for Baidu's Android OCR SDK, which no registry serves and whose cloud service can't be
// reached here: sign-in answers a token made on the spot, and recognition runs Debian's tesseract
// (the command in the system property "tesseract", by default the one on the PATH).
package com.baidu.ocr.sdk;

import android.content.Context;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.GeneralBasicParams;
import com.baidu.ocr.sdk.model.GeneralResult;
import com.baidu.ocr.sdk.model.WordSimple;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OCR {
    /**
     * The service's language types, as tesseract's language packs.
     */
    private static final Map<String, String> LANGUAGES = new HashMap<>();
    static {
        LANGUAGES.put("CHN_ENG", "chi_sim+eng");
        LANGUAGES.put("ENG", "eng");
        LANGUAGES.put("POR", "por");
        LANGUAGES.put("FRE", "fra");
        LANGUAGES.put("GER", "deu");
        LANGUAGES.put("ITA", "ita");
        LANGUAGES.put("SPA", "spa");
        LANGUAGES.put("RUS", "rus");
        LANGUAGES.put("JAP", "jpn");
        LANGUAGES.put("KOR", "kor");
    }

    private static OCR instance;

    public static synchronized OCR getInstance(Context context) {
        if (instance == null)
            instance = new OCR();
        return instance;
    }

    public void initAccessToken(OnResultListener<AccessToken> listener, Context context) {
        listener.onResult(new AccessToken(UUID.randomUUID().toString()));
    }

    /**
     * Each non-blank line that tesseract reads is one word; the listener hears once, in the
     * calling thread.
     */
    public void recognizeGeneralBasic(GeneralBasicParams params, OnResultListener<GeneralResult> listener) {
        List<WordSimple> words = new ArrayList<>();
        try {
            String language = LANGUAGES.get(params.getLanguageType());
            if (language == null)
                throw new IllegalArgumentException("unknown language type " + params.getLanguageType());
            List<String> command = new ArrayList<>();
            command.add(System.getProperty("tesseract", "tesseract"));
            command.add(params.getImageFile().getPath());
            command.add("stdout");
            command.add("-l");
            command.add(language);
            // Page segmentation with orientation detection
            if (params.isDetectDirection()) {
                command.add("--psm");
                command.add("1");
            }
            Process process = new ProcessBuilder(command)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty())
                    words.add(new WordSimple(line.trim()));
            }
            int exit = process.waitFor();
            if (exit != 0)
                throw new IllegalStateException("tesseract exited with " + exit);
        } catch (Exception e) {
            listener.onError(new OCRError(e.getMessage(), e));
            return;
        }
        listener.onResult(new GeneralResult(words));
    }
}
