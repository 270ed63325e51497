/*
 * Shows an attachment of the instance through the video skeleton when it looks playable, and
 * otherwise hands the same data to the plain attachment component. getContent asks canHandleVideo
 * first. Only a true answer builds a BaseComponent from the params and puts the attachment link
 * into its @LINK@ token. canHandleVideo accepts the attachment when its content type or its file
 * extension is in the supported lists, and treats any failure along the way as not playable.
 */
package eu.lordedor.serena.application.modules.object.components.common;

import eu.lordedor.serena.common.IoLibrary;
import eu.lordedor.serena.presentation.components.BaseComponent;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.ComponentParams;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.dom4j.Element;

/**
 * Designed to show a video component. Usually the video is provided as an
 * attachment to an instance; the component checks if the video can be played
 * with this component (based on filename and content type).
 */
public class ObjectVideoComponent extends ObjectAttachmentComponent {
    private static final String COMPONENT_NAME = "video";

    private static final String ATTACHMENT_FILENAME = "sa_filename";
    private static final String ATTACHMENT_CONTENT_TYPE = "sa_content_type";

    /**
     * Matching is exact because List.contains uses String.equals, so a content type such as
     * "video/x-flv" is not accepted.
     */
    private static final List<String> SUPPORTED_TYPES = Arrays
            .asList(new String[] { "flv-application/octet-stream" });
    private static final List<String> SUPPORTED_EXTENSIONS = Arrays.asList(new String[] { "flv" });

    public ObjectVideoComponent(ComponentParams params, String componentsPath) {
        super(params, componentsPath, COMPONENT_NAME);
    }

    @Override
    public String getContent() {
        String ret = "";
        if (canHandleVideo()) {
            BaseComponent c = new BaseComponent(getParams(), getComponentName());
            ret = c.getContent();

            String link = getAttachmentLink(getAttachmentClass());
            // The link goes into the skeleton with raw ampersands: "a?x=1&amp;y=2" becomes
            // "a?x=1&y=2".
            link = link.replace("&amp;", "&");
            ret = ret.replace("@LINK@", link);
        } else {
            // The fallback builds a fresh attachment component from this component's data,
            // interface and entity items, so unsupported files still appear as ordinary
            // attachments.
            ObjectAttachmentComponent ac = new ObjectAttachmentComponent(getComponentsPath(), getData(), getId(), getInterfaceItem(),
                    getEntityItem(), getRequest());
            ret = ac.getContent();
        }
        return ret;
    }

    private boolean canHandleVideo() {
        boolean ret = true;
        try {
            // The result of this call is not kept; it acts as a check, because an exception from
            // it leads to false.
            ComponentLibrary.retrieveComponentFile("object", getModuleName(), getMethodName(),
                    getClassName(), getComponentName());
            String attachmentClass = getAttachmentClass();
            Element attachmentElement = getData().element(attachmentClass);
            String type = attachmentElement.elementText(ATTACHMENT_CONTENT_TYPE);
            String fileExtension = IoLibrary.getFileExtension(new File(
                    attachmentElement.elementText(ATTACHMENT_FILENAME)));

            // Either signal is enough: a file "clip.flv" sent as "application/octet-stream" is
            // still accepted by its extension.
            if (!SUPPORTED_TYPES.contains(type)
                    && !SUPPORTED_EXTENSIONS.contains(fileExtension)) {
                ret = false;
            }
        } catch (Exception e) {
            // A missing attachment element or filename raises an exception above, which also
            // selects the plain attachment view.
            ret = false;
        }
        return ret;
    }
}
