package eu.lordedor.serena.persistence.sql;

import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 *concrete class used to implement parameter chain creation tailored for Oracle
 * @see Parametro
 */
public class ParametroOracle extends Parametro {
       
    public ParametroOracle(){
        
    }
    public ParametroOracle(String nome,Object valore,BigDecimal tipo){
        super(nome,valore,tipo);
    }
    public ParametroOracle(String nome,Object valore,BigDecimal tipo,String operatore){
        super(nome,valore,tipo,operatore);
    }
    /**
     * provides a String formatted as an Oracle like argument=valueofthearguments
     * @return see above
     * @throws eu.lordedor.serena.exception.SerenaException
     */
   
    @Override
    public String asSqlSpParameter () throws SerenaException {

        String  result = "";
        
        result = this.sqlValAccordingType();  
       
        result = this.nome + " " + "=" + " " + result;
        

        return result;
    }
    
    @Override
    protected  String sqlPerData ()  throws SerenaException{

        String  result = "";
        
        result = "CAST( " + this.convetToString((Timestamp) this.valore) + " " + "DATETIME" + " )";
        

        return result;
    }


    /**
     * concatenates all Oracle parameter within the ArrayList argument and calls the stored procedure
     * @param nomeStoreProcedure the stored procedure name
     * @param parametri the ArrayList of parameters
     * @return the String representing the stored procedure call
     * @throws eu.lordedor.serena.exception.SerenaException
     */
    
    @Override
    public String asSqlSpCall (String nomeStoreProcedure,ArrayList parametri)  throws SerenaException{
        //Oracle style store procedure call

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

    @Override
    public Blob setDataIntoBlob(Blob blob, byte[] b) throws SQLException {

         com.mysql.jdbc.Blob current = (com.mysql.jdbc.Blob)blob;
         current.setBytes(1,b, 0, b.length);
         return current;
    }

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

    /**
     * adds single quotes to the String arguments (As Oracle needs)
     * @param string
     * @return the string to append or insert to the sql statement
     */
  
    @Override
    protected  String convertToString(String string){
        
         String result = "";
         
         String temp = string.replace("'", "''");

         if (this.operatore.toLowerCase().equals("like")){

            if (temp.contains("*")){

                temp = temp.replace("*", "%");
                
            }else{

                temp = "%" + temp;
                temp = temp + "%";
                
            }
            
            
        }


         
         result =  "'" + temp + "'";
         
         return result;
    }

    @Override
    public String unifyErrorCode(String exCode) {
        return exCode;
    }
}
