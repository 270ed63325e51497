package eu.lordedor.serena.application.modules.object;

import eu.lordedor.serena.application.index.util.ApplicationLibrary;
import eu.lordedor.serena.auth.requestFilterByProfile.PermissionException;
import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.common.XSerenaLibrary;
import eu.lordedor.serena.common.XmlLibrary;
import eu.lordedor.serena.constants.ConstantsEntityBean;
import eu.lordedor.serena.dataManager.DataManagerException;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class ObjectUtils {
    
    /**
     * Prefix size. It's used to remove a prefix from an attribute name.
     */
    private static final int PREFIX_SIZE = 4;
    
    /***
     * an attribute having this prefix it's to be used to search
     */
    public static final String KEY_PREFIX = "KEY_";

    /***
     * an attribute having this prefix it's to be used to perform an insertion
     */
    public static final String INPUT_PREFIX = "INP_";
    
    /***
     * an hidden input
     */
    public static final String HIDDEN_PREFIX = "HID_";

    /***
     * an attribute having this prefix it's to be used to perform an insertion of an array of text fields
     */
    public static final String INPUT_TABLE_PREFIX = "TAB_";

    /***
     * a select...
     */
    public static final String SELECT_PREFIX = "SEL_";

    /***
     * a custom input is an input select displaying headers
     */
    public static final String INPUT_CUSTOM_PREFIX = "CUS_";

    /**
     * standard parameter passed from the browser within the post containing the class name
     */
    public static final String POST_STD_PARAM_CLASS = "class";

    /**
     * a field not null
     */
    public static final String NEEDED_CSS_CLASS = "object-needed";

    /**
     * a field that can be null
     */
    public static final String OPTIONAL_CSS_CLASS = "object-optional";
    
    /**
     * the query string parameter that indicates that a object has to be published or unpublished
     */
    public static final String QS_PUBLISH = "publish";
    public static final String QS_UNPUBLISH = "unpublish";
    /**
     * Default "empty" option value.
     */
    public static final String EMPTY_OPTION_VALUE = "non specificato";
    /**
     * Default "any" option value.
     */
    public static final String ANY_OPTION_VALUE = "tutti i valori";
    
    /**
     * Default "empty" option.
     */
    public static final String EMPTY_OPTION =  "<option value=\"\">"+EMPTY_OPTION_VALUE+"</option>";
    /**
     * Default "any" option.
     */
    public static final String ANY_OPTION =  "<option value=\"\">"+ANY_OPTION_VALUE+"</option>";
    public static final String SELECTED_EMPTY_OPTION =  "<option value=\"\" selected=\"selected\">"+EMPTY_OPTION_VALUE+"</option>";
    /**
     * Default "any" option.
     */
    public static final String SELECTED_ANY_OPTION =  "<option value=\"\" selected=\"selected\">"+ANY_OPTION_VALUE+"</option>";
    
    private static final String QUERY_SKELETON = "<serena>"+
		"\t<service name=\"get\">"+
		"\t\t<@CLS@ operation=\"select\" target=\"?\" target-level=\"1\">"+
		"\t\t\t<condition>"+
		"\t\t\t</condition>"+
		"\t\t\t<ID />"+
		"\t\t\t@DESCRIPTION_FIELDS@"+
		"\t\t</@CLS@>"+
		"\t</service>"+
		"</serena>";
    
    private static final String OPTION_SKELETON = "<option value=\"@VALUE@\" @SELECTED@>@TEXT@</option>";
    
    public static String Get_empty_option_value(String forClass, String forAttribute) {
	    String theEmptyOptionValue = null;
		try {
			theEmptyOptionValue = BeanCache.getInstance().getInterfaceItem(forClass, forAttribute).elementText("option_empty");
		} catch (DocumentException e) {
			theEmptyOptionValue = EMPTY_OPTION_VALUE;
		}
		if ( theEmptyOptionValue == null ){
			theEmptyOptionValue = EMPTY_OPTION_VALUE;
		}
		return theEmptyOptionValue;
	}

	public static String Get_any_option_value(String forClass, String forAttribute) {
	    String theAnyOptionValue = null;
		try {
			theAnyOptionValue = BeanCache.getInstance().getInterfaceItem(forClass, forAttribute).elementText("option_any");
		} catch (DocumentException e) {
			theAnyOptionValue = ANY_OPTION_VALUE;
		} 
		if ( theAnyOptionValue == null ){
			theAnyOptionValue = ANY_OPTION_VALUE;
		}
		return theAnyOptionValue;
	}
    public static String Get_empty_option(String forClass, String forAttribute){
    	return EMPTY_OPTION.replace(EMPTY_OPTION_VALUE, Get_empty_option_value(forClass, forAttribute));
    }

    public static String Get_any_option(String forClass, String forAttribute){
    	return ANY_OPTION.replace(ANY_OPTION_VALUE, Get_any_option_value(forClass, forAttribute));
    }

    public static String Get_selected_empty_option(String forClass, String forAttribute){
    	return SELECTED_EMPTY_OPTION.replace(EMPTY_OPTION_VALUE, Get_empty_option_value(forClass, forAttribute));
    }

    public static String Get_selected_any_option(String forClass, String forAttribute){
    	return SELECTED_ANY_OPTION.replace(ANY_OPTION_VALUE, Get_any_option_value(forClass, forAttribute));
    }

	/**
     * Clears an attribute from any prefix which it can be associated to it. Eg. KEY_field is converted to field
     */
    public static String clearFromPrefix(String anAttribute) {
        if ( anAttribute.length() > PREFIX_SIZE ){
            return anAttribute.substring(PREFIX_SIZE,anAttribute.length());
        }
        return anAttribute;
    }
    
    /**
     * Checks whether an attribute is for insertion
     */
    public static boolean isInsertionAttribute(String theAttribute){
    	if ( theAttribute.indexOf(INPUT_PREFIX) > -1 )
    		return true;
    	else
    		return false;
    }
    
    /**
     * Checks whether an attribute is a hidden input
     */
    public static boolean isHiddenAttribute(String theAttribute){
    	if ( theAttribute.indexOf(HIDDEN_PREFIX) > -1 )
    		return true;
    	else
    		return false;
    }
    
    
    /**
     * Checks whether an attribute is to be searched for
     */
    public static boolean isSearchAttribute(String theAttribute){
    	if ( theAttribute.indexOf(KEY_PREFIX) > -1 )
    		return true;
    	else
    		return false;
    }

    /**
     * Checks whether an attribute is a selection
     */
    public static boolean isSelectionAttribute(String theAttribute){
    	if ( theAttribute.indexOf(SELECT_PREFIX) > -1 )
    		return true;
    	else
    		return false;
    }

    /**
     * Checks whether an attribute is to be used to perform an insertion of an
     * array of text fields
     */
    public static boolean isInsertionTableAttribute(String theAttribute){
    	if ( theAttribute.indexOf(INPUT_TABLE_PREFIX) > -1 )
    		return true;
    	else
    		return false;
    }


    /**
     * Checks whether an attribute is to be used to render a custom select (i.e. displays one column)
     */
    public static boolean isCustomAttribute(String theAttribute){
    	if ( theAttribute.indexOf(INPUT_CUSTOM_PREFIX) > -1 )
    		return true;
    	else
    		return false;
    }
    
	/**
	 * Constructs a standard header for a Xserena request with the paramater
	 * passed through
	 * 
	 * @param theService
	 *            The service to invoke
	 * @param theClass
	 *            The class to invoke the service on
	 * @return the header of the XSerena request
	 */
	public static Element getXserenaRequestStandardHeader(String theSession,
			String theService, String theClass) {
		Document document = DocumentHelper.createDocument();
		document.setXMLEncoding("UTF-8");
		Element currentElement = document.addElement("serena");
		Element sessionElement = currentElement.addElement("session");
		sessionElement.setText(theSession);
		currentElement = currentElement.addElement("service");
		currentElement.addAttribute("name", theService);
		if (theClass != null)
			currentElement = currentElement.addElement(theClass);
		return currentElement;
	}

	/**
	 * Constructs a standard header for a Xserena response with the paramater
	 * passed through
	 * 
	 * @param theService
	 *            The responding service
	 * @param numres
	 *            The number of results
	 * @return the header of the XSerena response
	 */
	public static Element getXserenaResponseStandardHeader(String theService,
			String numres) {
		Document document = DocumentHelper.createDocument();
		document.setXMLEncoding("UTF-8");
		Element currentElement = document.addElement("serena");
		currentElement = currentElement.addElement("service");
		currentElement.addAttribute("name", theService);
		currentElement = currentElement.addElement("result");
		currentElement.addAttribute("dimension", numres);
		return currentElement;
	}

    /**
     * Checks whether a custom template was passed from an interface call. If not, then returns the default one passed from the caller.
     * 
     * @return the template to use
     */
    public static String getTemplateToUse(HttpServletRequest request, String defaultTpl) {
        String explicitTemplate = request.getParameter("t");
        if (explicitTemplate != null) {
        	return explicitTemplate;
        }
        return defaultTpl;
    }
    
	public static String getOptions(HttpServletRequest request, String cls,
			String slot, String field, String value, String selectedValue)
			throws DocumentException, PermissionException, SerenaException {
		String options = "";
		String targetClass = "";
		int targetType = -1;
		String query = QUERY_SKELETON;

		Element entityItem = BeanCache.getInstance().getEntityItem(cls, slot);
		targetType = Integer.parseInt(entityItem.selectSingleNode("./type")
				.getText());

		switch (targetType) {
		// system decode item type
		case ConstantsEntityBean.CAMPO_DECODIFICAN_1:
			targetClass = "_system_decode";
			query = query.replace("@DESCRIPTION_FIELDS@",
					"<sd_value />\n@DESCRIPTION_FIELDS@");
			break;
		default:
			targetClass = entityItem.selectSingleNode("./xml/class").getText();
			break;
		}

		Element interfaceBean = BeanCache.getInstance().getInterfaceBean(
				targetClass);
		Collection<Element> description_field_items = (Collection) interfaceBean
				.selectNodes(".//item[description_field]");
		for (Element description_field_item : description_field_items) {
			query = query.replace("@DESCRIPTION_FIELDS@", "<"
					+ description_field_item.elementText("name") + " />"
					+ " @DESCRIPTION_FIELDS@");
		}

		query = query.replace("@DESCRIPTION_FIELDS@", "");
		query = query.replace("@CLS@", targetClass);
		Document q = DocumentHelper.parseText(query);
		Element condition = (Element) q.selectSingleNode("//condition");
		condition.addElement(field).setText(value);
		Document result = ApplicationLibrary.getData(q, request);

		options = Get_empty_option(cls, slot);
		Collection<Element> data = XSerenaLibrary.selectDataClasses(result);
		for (Element d : data) {
			String description = "";
			for (Element description_field_item : description_field_items) {
				description += d.elementText(description_field_item
						.elementText("name"));
			}

			String option = OPTION_SKELETON;
			boolean selected = false;
			String optionValue = "";
			String optionText = "";
			switch (targetType) {
			case ConstantsEntityBean.CAMPO_DECODIFICAN_1:
				selected = d.element("sd_value").getText().equals(selectedValue);
				optionValue = description;
				optionText = description;
				break;
			default:
				String id = d.elementText("ID");
				selected = id.equals(selectedValue);
				optionValue = id;
				optionText = description;
				break;
			}
			option = option.replace("@VALUE@", optionValue).replace("@TEXT@",
					optionText);
			if (selected) {
				option = option.replace("@SELECTED@", "selected=\"selected\"");
			} else {
				option = option.replace("@SELECTED@", "");
			}

			options += option;
		}

		return options;
	}
	
	
	public static String getDecodeRealId(HttpServletRequest request,
			String theLocale, String theClass, String sd_description) {
		Document query = XSerenaLibrary.createSelectQuery("_system_decode");
		Element sd = XSerenaLibrary.selectFirstDataClass(query);
		XSerenaLibrary.addTargetLevels(sd, 1);
		XSerenaLibrary.addCondition(sd, XmlLibrary.createCDataElement(
				"sd_locale", theLocale));
		XSerenaLibrary.addCondition(sd, XmlLibrary.createCDataElement(
				"sd_class", theClass));
		XSerenaLibrary.addCondition(sd, XmlLibrary.createCDataElement(
				"sd_description", sd_description));
		sd.addElement("ID");

		String id = "-1";
		try {
			Document reply = ApplicationLibrary.getData(query, request);
			Node idNode = reply.selectSingleNode(".//ID");
			if (idNode == null) {
				// no matching decode
				return "-1";
			}
			id = idNode.getText();
		} catch (DataManagerException e) {
			LogService.getInstance().error(e.getMessage(), e);
			return "-1";
		}
		
		return id;
	}
}
