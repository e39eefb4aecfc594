/*
 * Detects a document's format from its file and creates and saves DisplayDocument instances.
 * getDocumentType parses the file with SAX: the nested handler only classifies documents that
 * declare the giove namespace, then reads the type attribute of the interface element. instantiate
 * maps a format to its concrete subclass and turns construction failures into
 * IllegalArgumentException or Exception. save writes to the document's own file name, first as a
 * plain path and then as a file URI, and sends unnamed documents to a temporary file through
 * saveAs. The static parser factory is shared and reconfigured on each detection.
 */
package maria.ui.document.display;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Utility class for document loading and saving
 */
public class DisplayDocumentFactory {
    /**
     * Compared case-insensitively against every prefix mapping to decide whether a document is
     * classified at all.
     */
    private static final String gioveNamespace = "http://giove.isti.cnr.it";
    /**
     * Shared by all calls; its features are set again on every getDocumentType call before a
     * parser is created.
     */
    private static SAXParserFactory parserFactory = SAXParserFactory.newInstance();

    /**
     * Creates a document based on an URI. First, the file type is determined
     * @param uri
     * @return the instantiated document, null if format not supported
     * @throws IllegalArgumentException
     * @throws Exception
     */
    public static synchronized DisplayDocument instantiate(String uri) throws IllegalArgumentException, Exception {
        // Parses the file once to detect the format, then builds the matching document class.
        return instantiate(uri, getDocumentType(uri));
    }

    /**
     * Creates a document based on an URI and a format
     * @param uri
     * @param docType document format
     * @return the instantiated document
     * @throws IllegalArgumentException
     * @throws Exception
     */
    public static synchronized DisplayDocument instantiate(String uri, DisplayDocumentTypeEnum docType) throws IllegalArgumentException, Exception {
        DisplayDocument toReturn = null;
        try {
            // Formats without a case here (UnManaged, Xsd, Xhtml, Vxml, XV, MultimodalChrome,
            // Smil) return null rather than throwing.
            switch (docType) {
                case Aui:
                    toReturn = new AuiDisplayDocument(uri);
                    break;
                case DesktopCui:
                    toReturn = new DesktopCuiDisplayDocument(uri);
                    break;
                case MobileCuiLarge:
                    toReturn = new MobileLargeCuiDisplayDocument(uri);
                    break;
                case MobileCuiSmall:
                    toReturn = new MobileSmallCuiDisplayDocument(uri);
                    break;
                case MultimodalDesktopCui:
                    toReturn = new MultimodalDesktopCuiDocumentDisplay(uri);
                    break;
                case MultimodalMobileCui:
                    toReturn = new MultimodalMobileCuiDocumentDisplay(uri);
                    break;
                case VocalCui:
                    toReturn = new VocalCuiDisplayDocument(uri);
                    break;
                case DistributedCui:
                    toReturn = new DistributedCuiDisplayDocument(uri);
                    break;
                case GesturalCui:
                    toReturn = new GesturalCuiDisplayDocument(uri);
                    break;
                default: break;
            }
        } catch (MalformedURLException ex) {
            Logger.getLogger(DisplayDocumentFactory.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException("File or resource not found");
        } catch (Exception ex) {
            Logger.getLogger(DisplayDocumentFactory.class.getName()).log(Level.SEVERE, null, ex);
            throw new Exception("Impossible to load data");
        }
        return toReturn;
    }

    /**
     * Determines the file format by reading the header
     * @param uri
     * @return the file format based on the header
     */
    public static DisplayDocumentTypeEnum getDocumentType(String uri) {
        // Stays UnManaged when the namespace is absent or no interface element with a recognised
        // type appears.
        DisplayDocumentSaxHandler handler = new DisplayDocumentSaxHandler();
        DisplayDocumentTypeEnum toReturn = DisplayDocumentTypeEnum.UnManaged;

        try {
            // Namespace processing must be on for startPrefixMapping to fire and for localName to
            // be filled in the handler.
            parserFactory.setFeature("http://xml.org/sax/features/namespaces", true);
            // do not resolve external entities or DTDs
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXParser parser = parserFactory.newSAXParser();

            File f = new File(uri);
            // The string is opened as a local file path; closing the Reader in try-with-resources
            // also closes this stream.
            InputStream inputStream = new FileInputStream(f);
            try (Reader reader = new InputStreamReader(inputStream, "UTF-8")) {

                InputSource is = new InputSource(reader);
                is.setEncoding("UTF-8");
                // The whole file is parsed, so when several interface elements occur the last
                // recognised type wins.
                parser.parse(is, handler);
            }
        } catch (SAXException ex) {
            Logger.getLogger(DisplayDocumentFactory.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(DisplayDocumentFactory.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(DisplayDocumentFactory.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
        } finally {
            // Any path containing "vxml", such as a .vxml file or a folder of that name, is
            // classified as Vxml whatever its content, and because this runs in finally it also
            // applies after parse errors.
            toReturn = handler.getDocumentType();
            if (uri.contains("vxml"))
                toReturn = DisplayDocumentTypeEnum.Vxml;
        }
        return toReturn;
    }

    /**
     * Saves the document. If it doesn't have a filename, it is saved to a new temporary file
     * @param doc
     * @param write
     * @throws Exception if the document cannot be saved, also through the URI retry
     */
    public static void save(DisplayDocument doc, boolean write) throws Exception {
        boolean saved = false;
        File f;
        try {
            // An unnamed document goes to a new temporary file named cui*.xml with write forced to
            // true, and saveAs records that path as its file name.
            if (doc.getFileName() == null) {
                File f1 = File.createTempFile("cui", ".xml");
                saveAs(doc, true, f1.getAbsolutePath());
                return;
            }
            String fileName = "";
            // Every "file:/" occurrence is removed, e.g. "file:/C:/docs/a.xml" becomes
            // "C:/docs/a.xml".
            if (doc.getFileName().startsWith("file:/")) {
                fileName = doc.getFileName().replace("file:/", "");
            } else {
                fileName = doc.getFileName();
            }
            f = new File(fileName);
            // Creates a missing file first, so doc.save always receives an existing file here.
            if (!f.exists())
                f.createNewFile();
            doc.save(f, write);
            saved = true;
        } catch (Exception ex) {
            Logger.getLogger(DisplayDocumentFactory.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Any failure in the first attempt, including one from doc.save, falls through to a second
        // attempt that treats the name as a file URI.
        if (saved)
            return;
        try {
            // Normalises to a file URI: "C:\docs\a.xml" becomes "file:/C:/docs/a.xml", and
            // "/home/a.xml" loses its leading slash and becomes "file:/home/a.xml".
            String fileName = doc.getFileName().replace("\\", "/");
            if (fileName.startsWith("/"))
                fileName = fileName.substring(1);
            if (!fileName.startsWith("file:/"))
                fileName = "file:/" + fileName;
            f = new File(new URI(fileName));
            doc.save(f, write);
        } catch (Exception ex) {
            Logger.getLogger(DisplayDocumentFactory.class.getName()).log(Level.SEVERE, null, ex);
            // Unlike the first attempt, a failure here reaches the caller.
            throw ex;
        }
    }

    /**
     * Saves the document at a specified URI
     * @param doc
     * @param write
     * @param fileName
     * @throws Exception if the document cannot be saved
     */
    public static void saveAs(DisplayDocument doc, boolean write, String fileName) throws Exception {
        // The name is updated before saving, so it stays changed even when save throws.
        doc.setFileName(fileName);
        File f = new File(fileName);
        doc.save(f, write);
    }

    /**
     * SAX handler used in document type determination
     */
    static class DisplayDocumentSaxHandler extends DefaultHandler {

        private boolean firstElement = true;
        /**
         * Set once the giove namespace appears in a prefix mapping; until then startElement
         * ignores every element.
         */
        private boolean managedDocument = false;
        private DisplayDocumentTypeEnum docType = DisplayDocumentTypeEnum.UnManaged;

        @Override
        public void startPrefixMapping(String prefix, String uri) {
            if (firstElement) {
                if (uri.equalsIgnoreCase(gioveNamespace)) {
                    managedDocument = true;
                }
            }

        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // Only documents declaring the giove namespace are classified; the interface element's
            // type attribute picks the format, and both hyphen and underscore spellings are
            // accepted.
            if (managedDocument) {
                // Matched by local name, so the element is accepted under any prefix.
                if (localName.equalsIgnoreCase("interface")) {
                    String interfaceType = attributes.getValue("type");
                    // An unrecognised type value leaves the earlier docType unchanged, whereas a
                    // missing type attribute resets it to UnManaged.
                    if (interfaceType != null) {
                        if (interfaceType.equalsIgnoreCase("aui")) {
                            docType = DisplayDocumentTypeEnum.Aui;
                        } else if (interfaceType.equalsIgnoreCase("cui-desktop") || interfaceType.equalsIgnoreCase("cui_desktop")) {
                            docType = DisplayDocumentTypeEnum.DesktopCui;
                        } else if (interfaceType.equalsIgnoreCase("cui-mobile-large") || interfaceType.equalsIgnoreCase("cui_mobile_large")) {
                            docType = DisplayDocumentTypeEnum.MobileCuiLarge;
                        } else if (interfaceType.equalsIgnoreCase("cui-mobile-small") || interfaceType.equalsIgnoreCase("cui_mobile_small")) {
                            docType = DisplayDocumentTypeEnum.MobileCuiSmall;
                        } else if (interfaceType.equalsIgnoreCase("cui-vocal") || interfaceType.equalsIgnoreCase("cui_vocal")) {
                            docType = DisplayDocumentTypeEnum.VocalCui;
                        } else if (interfaceType.equalsIgnoreCase("cui-multimodal-desktop") || interfaceType.equalsIgnoreCase("cui_multimodal_desktop")) {
                            docType = DisplayDocumentTypeEnum.MultimodalDesktopCui;
                        } else if (interfaceType.equalsIgnoreCase("cui-multimodal-mobile") || interfaceType.equalsIgnoreCase("cui_multimodal_mobile")) {
                            docType = DisplayDocumentTypeEnum.MultimodalMobileCui;
                        } else if (interfaceType.equalsIgnoreCase("cui-distributed") || interfaceType.equalsIgnoreCase("cui_distributed")) {
                            docType = DisplayDocumentTypeEnum.DistributedCui;
                        } else if (interfaceType.equalsIgnoreCase("cui-gestural")) {
                            docType = DisplayDocumentTypeEnum.GesturalCui;
                        } else if (interfaceType.equalsIgnoreCase("xhtml")) {
                            docType = DisplayDocumentTypeEnum.Xhtml;
                        } else if (interfaceType.equalsIgnoreCase("vxml")) {
                            docType = DisplayDocumentTypeEnum.Vxml;
                        } else if (interfaceType.equalsIgnoreCase("xv")) {
                            docType = DisplayDocumentTypeEnum.XV;
                        } else if (interfaceType.equalsIgnoreCase("cui_gestural")) {
                            docType = DisplayDocumentTypeEnum.GesturalCui;
                        }
                    } else {
                        docType = DisplayDocumentTypeEnum.UnManaged;
                    }
                }
            }

        }

        public DisplayDocumentTypeEnum getDocumentType() {
            return docType;
        }

    }
}
