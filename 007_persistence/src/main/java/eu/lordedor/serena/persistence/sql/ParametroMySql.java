package eu.lordedor.serena.persistence.sql;

import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * concrete class used to implement parameter chain creation tailored for MySql
 * @see Parametro
 */
public class ParametroMySql extends Parametro {
     
    public ParametroMySql(){
        
    }
    public ParametroMySql(String nome,Object valore,BigDecimal tipo){
        super(nome,valore,tipo);
    }
    public ParametroMySql(String nome,Object valore,BigDecimal tipo,String operatore){
        super(nome,valore,tipo,operatore);
    }

    /**
     * becomes var=var_val
     * @return see above 
     * @throws eu.lordedor.serena.exception.SerenaException
     * see super
     */
   
    @Override
    public String asSqlSpParameter () throws SerenaException {
         
        String  result = "";
        
        result = this.sqlValAccordingType();  
       
        result = this.nome + " " + "=" + " " + result;
      

        return result;
    }
    
    @Override
    protected  String sqlPerData ()  throws SerenaException {
        String result="";
        
         result = "CAST( " + this.convetToString((Timestamp) this.valore) + " " + "DATETIME" + " )";
        
        return result;

    }
   
    /**
     * concatenates all parameters within the ArrayList argument and calls the stored procedure with a formatted set of argument in MySql style
     * @param nomeStoreProcedure the stored procedure name
     * @param parametri the ArrayList of parameters
     * @return the String representing the formatted store procedure call
     * @throws eu.lordedor.serena.exception.SerenaException
     */
   
    @Override
    public  String asSqlSpCall (String nomeStoreProcedure,ArrayList parametri)  throws SerenaException {
        //MySQL style store procedure call
       
        String  result = " call " + nomeStoreProcedure + "( ";
        
        for (int i = 0 ; i < parametri.size() ; i++){
           result = result + " " + ((Parametro)parametri.get(i)).asSqlSpParameter();
           if (i!=parametri.size()-1){
               result = result + ",";
           }
        }
        result = result +  " )";
        
        return result;
    }
    /**
     * inserts data into an input MySql Blob and returns the very blob filled with the data passed
     * @param blob the Blob object
     * @param b the byte array to insert into the given Blob Object
     * @return a blob
     * @throws java.sql.SQLException
     */
   
    @Override
    public Blob setDataIntoBlob(Blob blob, byte[] b) throws SQLException{
        
         com.mysql.jdbc.Blob current = (com.mysql.jdbc.Blob)blob;
         current.setBytes(1,b, 0, b.length);
         return current;
    }

    /**
     * returns the string to specify to the given SQL (supported by MySQL) to help in managing results limiting using the LIMIT syntax
     * @param from the first row
     * @param to the last row
     * @return the RDBMS specific fragment to manage result limiting
     * @throws eu.lordedor.serena.exception.SerenaException
     */
 
    @Override
    public String processLimitSqlFragment(String from,String to) throws SerenaException{
        String out = "";

        
        try{

            Integer toValue =  new Integer(to);
            Integer fromValue = new Integer(from);
            out = " limit " + from + "," + (toValue.intValue() - fromValue.intValue());

        }catch(Exception e){

            LogService.getInstance().error("[ParametroMySql] -> error in processLimitSqlFragment from " + from + " to " + to + ":" + e.getLocalizedMessage());
            throw new SerenaException(e.getMessage());
        }

        return out;
    }

    @Override
    public String unifyErrorCode(String exCode) {
        return exCode;
    }

}
