/*
 * Answers GET with a JavaScript statement "var bundle={...};" that merges localized strings for
 * the browser client. Keys come first from the "dynamic" and "localization" resource bundles.
 * JSONObject.put replaces an earlier value, so localization entries win over dynamic ones.
 * Transformer parameter prompts and GUI prompts are then read from text files under the resources
 * directory, with locale-specific files tried before the base file. These files only add keys that
 * are not yet present, so the first source to supply a key keeps it.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.webui.ApplicationProperties;
import COM.elrolix.fmeserver.webui.BundleHelper;
import COM.elrolix.fmeserver.webui.beans.ResourceBundleMapInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BundleREST extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ResourceBundleMapInterface localBundle = BundleHelper.loadBundle(getServletContext(), "localization");
        ResourceBundleMapInterface dynamicBundle = BundleHelper.loadBundle(getServletContext(), "dynamic");
        JSONObject jsobj = new JSONObject();
        try {
            // Dynamic goes first so that localization entries overwrite any of its keys.
            transformToJSON(dynamicBundle, jsobj);
            transformToJSON(localBundle, jsobj);
            // The file loaders skip existing keys, so a bundle string is never replaced by a file
            // entry.
            transformWBFileToJSON(LocalizationFile.TRANSFORMER, jsobj);
            transformWBFileToJSON(LocalizationFile.GUIPROMPT, jsobj);
            response.setContentType("application/javascript;charset=utf-8");
            PrintWriter pw = response.getWriter();
            pw.append("var bundle=");
            jsobj.write(pw);
            pw.append(';');
        } catch (JSONException e) {
            // IOException from the file readers is not wrapped here and propagates straight out of
            // doGet.
            throw new ServletException(e);
        }

    }

    private void transformToJSON(ResourceBundleMapInterface bundle, JSONObject jsobj)
            throws JSONException {
        for (Map.Entry<String, String> ent : bundle.entrySet()) {
            jsobj.put(ent.getKey(), ent.getValue());
        }
    }

    /**
     * Reads a block format: "TRANSFORMER_NAME: " sets the current transformer, "PARAMETER_NAME: "
     * builds the key as transformer name plus parameter name with no separator, and
     * "PARAMETER_PROMPT: " supplies the value.
     */
    private void loadFMXLikeFile(String file, JSONObject jsobj) throws IOException {
        try (InputStreamReader fileReader = new InputStreamReader(new FileInputStream(file), "UTF8");
                BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            String line;
            String currentXformer = "";
            String currentKey = "";
            String currentValue = "";
    
            while ((line = bufferedReader.readLine()) != null) {
                if (line.startsWith("TRANSFORMER_NAME: ")) {
                    // split keeps only the text up to the next ": ", whereas the prompt below
                    // keeps the whole remainder, colons included.
                    currentXformer = line.split(": ")[1];
                }
                if (line.startsWith("PARAMETER_NAME: ")) {
                    // E.g. "TRANSFORMER_NAME: Clipper" followed by "PARAMETER_NAME: MODE" gives
                    // the key "ClipperMODE".
                    currentKey = currentXformer + line.split(": ")[1];
                }
                if (line.startsWith("PARAMETER_PROMPT: ")) {
                    currentValue = line.substring("PARAMETER_PROMPT: ".length());
        
                    if (!jsobj.has(currentKey)) {
                        jsobj.put(currentKey, currentValue);
                    }
                }
            }
        }
    }

    /**
     * Each used line is "key<TAB>value"; lines starting "#!" or lacking a tab are skipped, and
     * fields after the second are ignored.
     */
    private void parseGuiLinesFile(String file, JSONObject jsobj) throws IOException {
        try (InputStreamReader fileReader = new InputStreamReader(new FileInputStream(file), "UTF8");
             BufferedReader bufferedReader = new BufferedReader(fileReader)) {
            String line;
            String[] lineBits;
            String currentKey;
            String currentValue;
    
            while ((line = bufferedReader.readLine()) != null) {
                if (line.startsWith("#!") || !line.contains("\t")) {
                    continue;
                }
                lineBits = line.split("\t");
                currentKey = lineBits[0];
                currentValue = lineBits[1];
    
                // Existing keys are kept, so an earlier and more specific locale file takes
                // precedence.
                if (!jsobj.has(currentKey)) {
                    jsobj.put(currentKey, currentValue);
                }
            }
        }
    }

    /**
     * Any LocalizationFile other than these two parses nothing.
     */
    private void parseWBFile(LocalizationFile basefile, String file, JSONObject jsobj) throws IOException {
        if (basefile == LocalizationFile.GUIPROMPT) {
            parseGuiLinesFile(file, jsobj);
        } else if (basefile == LocalizationFile.TRANSFORMER) {
            loadFMXLikeFile(file, jsobj);
        }
        
    }

    
    private String getWBFileName(LocalizationFile basefile) {
        if (basefile == LocalizationFile.GUIPROMPT) {
            return "guiprompts";
        } else if (basefile == LocalizationFile.TRANSFORMER) {
            return "transformers-localized";
        }
        
        // Any other value gets an empty name.
        return "";
    }

    private void transformWBFileToJSON(LocalizationFile basename, JSONObject jsobj) throws IOException {
        ApplicationProperties props = ApplicationProperties.getInstance(getServletContext());
        String fileName = getWBFileName(basename);
        // E.g. for GUIPROMPT the base file is "<resources>/clients/fmeweb/guiprompts.txt".
        String file = props.resources.toString() + "/clients/fmeweb/" + fileName + ".txt";
        String locale = props.locale.toString();
        
        // An empty locale skips the localized files and loads only the base file.
        if (!locale.isEmpty()) {
            String localeToTest = locale;
            String localeFile = props.resources.toString() + "/clients/fmeweb/" + fileName + "_" + localeToTest + ".txt";
            
            // When the exact locale file exists, only that file is parsed, and shorter fallbacks
            // such as "ja" are skipped.
            if (!new File(localeFile).exists()) {
                // Most-specific lang to least ( ja_jp -> ja ) 
                String[] localeBits = locale.split("_");
                // Each pass drops the last "_" part and parses the file if it exists. For "ja_jp"
                // it retests "_ja_jp", then tries "_ja", and stops when no parts remain.
                while (localeBits.length > 0) {
                    localeToTest = StringUtils.join(localeBits, "_");
                    localeFile = props.resources.toString() + "/clients/fmeweb/" + fileName + "_" + localeToTest + ".txt";

                    // The array is shortened before the existence check, which still tests the
                    // current name and guarantees the loop ends.
                    localeBits = Arrays.copyOf(localeBits, localeBits.length - 1);
                    
                    if (new File(localeFile).exists()) {
                        parseWBFile(basename, localeFile, jsobj);
                    }
                }
                
            } else { parseWBFile(basename, localeFile, jsobj); }
        }
        
        // load the base version last to fall back on any keys not translated.
        parseWBFile(basename, file, jsobj);
    }

}
