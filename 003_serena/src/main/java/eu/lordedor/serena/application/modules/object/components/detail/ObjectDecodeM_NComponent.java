/*
 * Renders a multi-valued decode field of the detail view as a tree. getContent checks that the
 * data holds the target class, then rebuilds the flat list of decode records into a nested
 * hierarchy. It hands that hierarchy to a PageComposer built on the detail component creator.
 * buildHierarchy indexes each record by ID and parent ID, and fillInBranch then grows each root
 * recursively, counting the nodes it places. If the count misses any record, the flat data is used
 * instead.
 */
package eu.lordedor.serena.application.modules.object.components.detail;

import eu.lordedor.serena.application.modules.object.components.ObjectDetailComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentCreator;
import eu.lordedor.serena.presentation.components.ComponentLibrary;
import eu.lordedor.serena.presentation.components.OldPageComponent;
import eu.lordedor.serena.presentation.pagecomposer.PageComposer;
import eu.lordedor.serena.presentation.pagecomposer.PageComposerException;
import eu.lordedor.serena.presentation.templates.ActiveTemplate;
import eu.lordedor.serena.presentation.templates.TemplateException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * This classe implements Preloaded N-M links
 */
public class ObjectDecodeM_NComponent
    extends OldPageComponent {

    private static final String COMPONENT_NAME = "preloaded-N-M-deco";

    /** name key tag*/
    protected static final String NAME = "NAME";

    /** il componentCreator che fornisce i componenti per il detail */
    ComponentCreator ccreatorDetail =
        new ObjectDetailComponentCreator(getModuleName(),"detail");

    /**  Il PageComposer specifico per il dettaglio */
    PageComposer myDetailPc = new PageComposer(ccreatorDetail);

    /**
     * @brief Constructor
     *
     * @param componentsPath
     *            the path of the components in the resources
     * @param data
     *            the data in XML Element
     * @param id
     *            the ID
     * @param interfaceItem
     *            the interface item
     * @param entityItem
     *            the entity item
     * @param request
     *            the HTTP request
     */
    public ObjectDecodeM_NComponent(String componentsPath, Element data,
                                   String id, Element interfaceItem, Element entityItem,
                                   HttpServletRequest request) {
        super(componentsPath, data, id, interfaceItem, entityItem,
                request, COMPONENT_NAME);


    }

    /**
     * Prendiamo il contenuto del componente per i decodici di tipo m-n
     *
     *
     * @return String il contenuto modificato
     */
    @Override
    public String getContent() {
        // The bare skeleton is also what is returned when templating or composing throws.
        ActiveTemplate content =
            new ActiveTemplate(ComponentLibrary.getComponentSkeleton(getComponentsPath(), COMPONENT_NAME));
        try {
            String label = "";

            ActiveTemplate t = new ActiveTemplate("componente", content.getContenuto(), true);
            label = ComponentLibrary.getStringParam("detail",
                    getInterfaceItem());
            String targetClass = ComponentLibrary.getStringXSerenaParam("class",
                    getEntityItem());

            // With no child named after the target class there is nothing to decode, and the
            // component renders as an empty string.
            Element targetClassNode = getData().element(targetClass);
            if (targetClassNode == null){
                return "";
            }

            Element hierarchizedData = buildHierarchy(getData());
            t.replaceTag(NAME, getData().getName());
            // The composed output still holds @LABEL@, which is replaced afterwards with the
            // detail label.
            return myDetailPc.applyTemplate(t, hierarchizedData, getRequest())
                                         .replace("@LABEL@", label);
        } catch (TemplateException e) {
            e.printStackTrace();
        } catch(PageComposerException pge){
                pge.printStackTrace();
        }
        return content.getContenuto();
    }

    /**
     * Works on a clone, so the caller's data is never changed. Each record needs an ID child,
     * since a Hashtable rejects a null key. A repeated ID overwrites the earlier entry.
     */
    protected Element buildHierarchy(Element originalData){
         Element theData = (Element)originalData.clone();
         Hashtable<String,String> fathersAndSons = new Hashtable<String,String>();
         Hashtable<String,Element> elements = new Hashtable<String,Element>();
         List<Element> decos = theData.elements();
         for (Element aDeco : decos){
             String theID=aDeco.elementText("ID");
             Element theElement = aDeco.createCopy();
             // Any existing sd_children is stripped so that only the children rebuilt by
             // fillInBranch appear.
             Element figli=
                    (Element)theElement.selectSingleNode("./sd_children");
                if(figli!=null){theElement.remove(figli);}
             elements.put(theID, theElement);
             // A record with no sd_parent/_system_decode is a root, marked by the empty string.
             if (aDeco.element("sd_parent") == null
                 || (aDeco.element("sd_parent").element("_system_decode") == null)){
                 fathersAndSons.put(theID, "");
             } else {
                 String theParent = aDeco.element("sd_parent").element("_system_decode").elementText("ID");
             fathersAndSons.put(theID, theParent);
             }
         }
         // The clone is taken before clearContent, so it keeps the flat record list as a fallback.
         Element oldData = (Element)theData.clone();
         theData.clearContent();
         int treeSize = 0;
         // Sibling order follows the Hashtable's enumeration order, not the input order.
         Enumeration<String> fathers = fathersAndSons.keys();
         while (fathers.hasMoreElements()){
             String aFather = fathers.nextElement();
             if (fathersAndSons.get(aFather).equals("")){
                 treeSize = fillInBranch(theData, fathersAndSons, elements, aFather, treeSize);
             }
         }
         // fall back to the flat data when some nodes could not be placed in the tree
         if (treeSize == fathersAndSons.size())
             return theData;
         else
             return oldData;
    }

    /**
     * Appends the record to the given parent and gives it an sd_children element, which stays
     * empty for leaves. It then scans every entry for records naming aFather as parent and
     * recurses into them. It returns the running node count, passed through so that the whole tree
     * shares one total.
     */
    protected int fillInBranch(Element theData, Hashtable<String,String> fathersAndSons,
                                Hashtable<String,Element> elements, String aFather, int treeSize){
        Element newNode = elements.get(aFather);
        theData.add(newNode);
        treeSize++;
        Element tmp = newNode.addElement("sd_children");
        Enumeration<String> candidates = fathersAndSons.keys();
        while (candidates.hasMoreElements()){
                String aCandidate = candidates.nextElement();
                if (fathersAndSons.get(aCandidate).equals(aFather)){
                    treeSize = fillInBranch(tmp, fathersAndSons, elements, aCandidate, treeSize);
                }
        }
        return treeSize;

    }
}
