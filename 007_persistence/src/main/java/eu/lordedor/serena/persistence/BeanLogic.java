/*
 * Wraps one Query for an entity, configuring it from the cached BeanDescription and exposing
 * filter, value and execution calls on it. The entity-name constructors copy the description's
 * data source and ordering into the query; the session constructors bind the query to a Session.
 * Callers add filter entries through addParameter and value entries through addValue, then run a
 * select, update, insert or delete; the last select's QueryResult is kept until close. Every add
 * method turns a SerenaException into a false return, so callers must check the boolean.
 */
package eu.lordedor.serena.persistence;

import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.persistence.sql.Query;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.dom4j.Element;

public class BeanLogic {
	protected BeanDescription myDescription = null;
	protected Query dataProvider = null;
	protected QueryResult queryResult = null;
	protected Session session = null;
	protected int id = 0;
	protected boolean isUsingAlternativeDataSource = false;

	
	/**
	 * Also copies the description's grouping into the query.
	 */
	public BeanLogic(String entityName) throws SerenaException {
		dataProvider = new Query();
		myDescription = BeanDescription.GetInstance(entityName);
		dataProvider.setOrderBy(myDescription.getListOrder());
		dataProvider.setGroupBy(myDescription.getListGrouping());
		dataProvider.setDataSource(myDescription.dataSource);
	}
	
	/**
	 * A null session falls back to a Query built without a session.
	 */
	public BeanLogic(String entityName, Session forSession) throws SerenaException, SQLException{{
		myDescription = BeanDescription.GetInstance(entityName);
		if(forSession!=null){
			session = forSession;
			dataProvider = new Query(forSession);
		} else {
			dataProvider = new Query();
		}
		dataProvider.setOrderBy(myDescription.getListOrder());
		dataProvider.setDataSource(myDescription.dataSource);
	}
	}
	/**
	 * Leaves myDescription null, so setDataProvider and loadByQuery(Query), which read the
	 * description's data source, need one of the entity-name constructors.
	 */
	public BeanLogic(Session forSession) throws SerenaException, SQLException{
		this.session = forSession;
		dataProvider = new Query(forSession);
	}
	
	public BeanLogic() throws SerenaException {
		dataProvider = new Query();
	}

	public boolean isUsingAlternativeDataSource() {
		return isUsingAlternativeDataSource;
	}

	/**
	 * The flag is set only here; no method shown here resets it to false.
	 */
	public void forceDataSource(String aNewDatasource) {
		dataProvider.setDataSource(aNewDatasource);
		isUsingAlternativeDataSource = true;
	}

	public Query getDataProvider() {
		return dataProvider;
	}

	/**
	 * Overwrites the data source of q with the description's, so a data source set on q before the
	 * call is replaced.
	 */
	public void setDataProvider(Query q) {
		dataProvider = q;
		dataProvider.setDataSource(getBeanDescription().dataSource);
	}

	public QueryResult getQueryResult() {
		return queryResult;
	}

	/**
	 * Stores the id both locally and in the query, so getId and the query stay in step.
	 */
	public void setId(int anId) throws SerenaException {
		id = anId;
		dataProvider.setId(anId);
	}

	public int getId() {
		return id;
	}

	/**
	 * The new id comes from the query and is also kept as this object's id.
	 */
	public int setNewId() throws SerenaException, SQLException {
		id = dataProvider.setNewId();
		return id;
	}

	public BeanDescription getBeanDescription() {
		return myDescription;
	}

	public boolean removeFilterEntry(String key) {
		try {
			dataProvider.removeParameter(key);
			return true;
		} catch (SerenaException e) {
			return false;
		}
	}

	public boolean addFilterEntry(String key, String value) {
		try {
			dataProvider.addParameter(key, value);
			return true;
		} catch (SerenaException e) {
			return false;
		}
	}
        
        public boolean addNeutralFilterEntry(String key, String value){
            try{
                dataProvider.addNeutralParameter(key, value);
                return true;
            }catch(SerenaException ex){
                return false;
            }
        }
        
	public void addInnerJoin(String theCodomainTable, String theDomainAttribute, String theCodomainAttribute){
		dataProvider.addInnerJoin(theCodomainTable, theDomainAttribute, theCodomainAttribute);
	}
	
	/**
	 * Restores the query's data source from the bean description.
	 */
	public void revomeJoin(){

		dataProvider.setDataSource(myDescription.getDataSource());
	}
	
	/**
	 * Example: "42" is added as the int 42; "4a" fails to parse and is added as a string; a
	 * SerenaException from the int call also falls back to the string call. Only a failure of the
	 * string call is logged and returns false.
	 */
	public boolean addRelationlFilterEntry(String key, String value) {
		// numeric values are added as int parameters, anything else as a string
		int intVal;
		
		
		try {
			intVal = new Integer(value);
			dataProvider.addParameter(key, intVal);
		} catch (SerenaException | NumberFormatException e) {
			try {
				dataProvider.addParameter(key, value);
			} catch (SerenaException e2) {
				LogService.getInstance().error("[BeanLogic] addRelationlFilterEntry: cannot add parameter " + key + ": " + e2.toString());
				return false;
			}
		}
		return true;
	}

	public boolean addFilterEntry(String key, int value) {
		try {
			dataProvider.addParameter(key, value);
			return true;
		} catch (SerenaException e) {
			return false;
		}
	}

	public boolean addFilterEntry(String key, Date value) {
		try {
			dataProvider.addParameter(key, value);
			return true;
		} catch (SerenaException e) {
			return false;
		}
	}

	public boolean addFilterEntry(String key, String value, String operator) {
		try {
			dataProvider.addParameter(key, value, operator);
			return true;
		} catch (SerenaException e) {
			return false;
		}
	}
	
	public boolean addNeutralFilterEntry(String key, String value, String joiner){
		try{
			dataProvider.addNeutralParameter(key, value, joiner);
			return true;
		} catch(SerenaException ex){
			return false;
		}
	}

	public boolean addFilterEntry(String key, int value, String operator) {
		try {
			dataProvider.addParameter(key, value, operator);
			return true;
		} catch (SerenaException e) {
			return false;
		}
	}

	public boolean addFilterEntry(String key, Timestamp value, String operator) {
		try {
			dataProvider.addParameter(key, value, operator);
			return true;
		} catch (SerenaException e) {
			return false;
		}
	}

	public boolean addFilterEntry(String key, Date value, String operator) {
		try {
			dataProvider.addParameter(key, value, operator);
			return true;
		} catch (SerenaException e) {
			return false;
		}
	}

	public boolean addValuesEntry(String key, int value) {
		try {
			dataProvider.addValue(key, value);
			return true;
		} catch (SerenaException e) {
			return false;
		}
	}

	public boolean addValuesEntry(String key, Date value) {
		try {
			dataProvider.addValue(key, value);
			return true;
		} catch (SerenaException e) {
			return false;
		}
	}

	public boolean addValueNull(String key) {
		try {
			dataProvider.addValueNull(key);
			return true;
		} catch (SerenaException e) {
			return false;
		}
	}

	public boolean addValuesEntry(String key, String value) {
		try {
			dataProvider.addValue(key, value);
			return true;
		} catch (SerenaException e) {
			return false;
		}
	}

	/**
	 * Runs the select on the current query with whatever filters were added, and keeps the result
	 * for close.
	 */
	public QueryResult loadByQuery() throws SerenaException, SQLException {
		queryResult = dataProvider.executeSelect();
		return queryResult;
	}

	/**
	 * Replaces the held query permanently, so later calls on this object use q.
	 */
	public QueryResult loadByQuery(Query q) throws SerenaException,
			SQLException {
		dataProvider = q;
		dataProvider.setDataSource(getBeanDescription().dataSource);
		queryResult = dataProvider.executeSelect();
		return queryResult;
	}

	/**
	 * Same steps as loadByQuery; it selects every row only when no filter entries were added.
	 */
	public QueryResult loadAll() throws SerenaException, SQLException {
		queryResult = dataProvider.executeSelect();
		return queryResult;
	}

	/**
	 * Example: "logical" deletes logically, "physical" or any other non-empty text deletes
	 * physically, and null or "" lets the configured DELETE_TYPE decide in the same way.
	 */
	public int deleteByQuery(String logicalOrPhisycal) throws SerenaException,
			SQLException {
		if ((logicalOrPhisycal != null) && (!logicalOrPhisycal.equals(""))) {

			if (logicalOrPhisycal.equals(CostantiArchitettura.DELETE_LOGICAL)) {
				return deleteByQuery(true);
			} else {
				return deleteByQuery(false);
			}
		} else {
			if (PersistenceConfiguration.GetInstance().getParametro(
					CostantiArchitettura.DELETE_TYPE).equals(
					CostantiArchitettura.DELETE_LOGICAL)) {
				return deleteByQuery(true);
			} else {
				return deleteByQuery(false);
			}
		}

	}

	/**
	 * A logical delete adds deletion_flag with value "1" and runs an update; any values added
	 * earlier go into that same update.
	 */
	public int deleteByQuery(boolean isLogical) throws SerenaException,
			SQLException {

		if (isLogical) {
			 LogService.getInstance().debug("[BanLogic]->delete logica]");
			dataProvider.addValue("deletion_flag", "1");
			return dataProvider.executeUpdate();
		} else {
			 LogService.getInstance().debug("[BanLogic]->delete fisisca]");
			return dataProvider.executeDelete();
		}
	}

	/**
	 * Switches the query to update mode before running it; the int returned comes from
	 * executeUpdate.
	 */
	public int updateFromQuery() throws SerenaException, SQLException {
		dataProvider.setQueryUpdate();
		return dataProvider.executeUpdate();
	}

	public int insertFromQuery() throws SerenaException, SQLException {
		dataProvider.setQueryInsert();
		return dataProvider.executeUpdate();
	}

	/**
	 * Returns the id produced by the insert instead of a row count.
	 */
	public int insertFromValuesAndReturnId() throws SerenaException,
			SQLException {
		dataProvider.setQueryInsert();
		return dataProvider.executeInsertAndReturnId();
	}

	/**
	 * True only when the ri child's text is exactly "1"; a missing child or any other text gives
	 * false.
	 */
	public boolean hasReferentialIntegrity(Element x) {
		Element ir = x.element("ri");
		if (ir != null) {
			return (ir.getText().equals("1") ? true : false);
		} else {
			return false;
		}
	}

	/**
	 * Same rule as hasReferentialIntegrity, for the inverse child.
	 */
	public boolean hasInverse(Element x) {
		Element ir = x.element("inverse");
		if (ir != null) {
			return (ir.getText().equals("1") ? true : false);
		} else {
			return false;
		}
	}

	/**
	 * Same rule, for the virtual child.
	 */
	public boolean hasVirtual(Element x) {
		Element ir = x.element("virtual");
		if (ir != null) {
			return (ir.getText().equals("1") ? true : false);
		} else {
			return false;
		}
	}
	
	/**
	 * A SerenaException is logged and reported as false, not rethrown.
	 */
	public boolean commit(){
		try {
			dataProvider.commit();
			return true;
		} catch (SerenaException ae) {
			LogService.getInstance().error("ERRORE IN BeanLogic.commit(): ", ae);
		}
		return false;
		
	}
	
	/**
	 * The given exception is passed on to the query's rollback; a SerenaException from it is
	 * logged and gives false.
	 */
	public boolean rollback(Exception aE){
		try {
			dataProvider.rollback(aE);
			return true;
		} catch (SerenaException ae) {
			LogService.getInstance().error("ERRORE IN BeanLogic.rollback(): ", ae);
		}
		return false;
		
	}

	public BeanDescription getMyDescription() {
		return myDescription;
	}

	public Session getSession() {
		return session;
	}
	
	/**
	 * Closes only the result of the most recent select held here.
	 */
	public void close(){
		if(queryResult != null)
		    queryResult.close();
	}
}
