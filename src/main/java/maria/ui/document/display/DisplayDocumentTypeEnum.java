/*
 * Document formats; DisplayDocumentFactory detects and instantiates some, and each name prefixes
 * the tree nodes' resource keys.
 */
package maria.ui.document.display;

/**
 * List of accepted document formats
 */
public enum DisplayDocumentTypeEnum {
    UnManaged,
    Aui,
    DesktopCui,
    MobileCuiLarge,
    MobileCuiSmall,
    MultimodalDesktopCui,
    MultimodalMobileCui,
    VocalCui,
    DistributedCui,
    Xsd,
    Xhtml,
    Vxml,
    XV,
    MultimodalChrome,
    Smil,
    GesturalCui
}
