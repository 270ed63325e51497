/*
 * Models one SQL condition or value as a name, a value, a type code and an operator, and renders
 * it as text for statements built by string concatenation. asSql chooses between a nested query, a
 * raw fragment or a name-operator-value condition. sqlValAccordingType formats the value by type
 * code, quoting strings and dates through convertToString and convetToString. Subclasses supply
 * the dialect parts: stored procedure calls and arguments, limit clauses, error code mapping and
 * blob writing, and they may override the quoting.
 */
package eu.lordedor.serena.persistence.sql;

import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.persistence.CostantiArchitettura;
import eu.lordedor.serena.persistence.PersistenceConfiguration;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public abstract class Parametro {

    protected String nome = "";
    protected Object valore = null;
    /**
     * Either a java.sql.Types constant or one of the CostantiArchitettura query markers; asSql and
     * sqlValAccordingType need it to be non-null.
     */
    protected BigDecimal tipo = null;
    /**
     * Placed between name and value; convertToString compares it case-insensitively with like.
     */
    protected String operatore = "";

    public Parametro() {
    }

    public Parametro(String nome, Object valore, BigDecimal tipo) {
        this.nome = nome;
        this.valore = valore;
        this.tipo = tipo;
    }

    public Parametro(String nome, Object valore, BigDecimal tipo, String operatore) {
        this.nome = nome;
        this.valore = valore;
        this.tipo = tipo;
        this.operatore = operatore;
    }

    public String getNome() {
        return this.nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getOperatore() {
        return this.operatore;
    }

    public void setOperatore(String operatore) {
        this.operatore = operatore;
    }

    public BigDecimal getTipo() {
        return this.tipo;
    }

    public void setTipo(BigDecimal tipo) {
        this.tipo = tipo;
    }

    public Object getValore() {
        return this.valore;
    }

    public void setValore(Object valore) {
        this.valore = valore;
    }

    public abstract String asSqlSpParameter() throws SerenaException;

    /**
     * Example: nome AGE, operatore >, tipo NUMERIC and valore 30 give " AGE > 30". For TYPES_QUERY
     * the value must be a Query, rendered by its toString; for TYPES_IDENTIFIED_QUERY the value is
     * placed after a space without quoting.
     */
    public String asSql() throws SerenaException {
        String result = "";
        switch (this.tipo.intValue()) {
            case CostantiArchitettura.TYPES_QUERY: // nested query
                Query q = (Query) this.valore;
                result = q.toString();
                break;
            case CostantiArchitettura.TYPES_IDENTIFIED_QUERY: // raw SQL fragment
                result = " " + this.valore;
                break;
            default:
                result = new StringBuilder(" ").append(this.nome).append(" ").append(this.operatore).append(" ").append(this.sqlValAccordingType()).toString();
        }
        return result;
    }

    /**
     * VARCHAR values must be Strings and numeric values non-null, or a ClassCastException or
     * NullPointerException follows. TIMESTAMP and DATE turn null into the NULL keyword. Other
     * types fall back to String.valueOf, which renders null as the text null.
     */
    public String sqlValAccordingType() throws SerenaException {
        String result = "";
        switch (this.tipo.intValue()) {
            case Types.VARCHAR:
                result = convertToString((String) this.valore);
                break;
            case Types.NUMERIC:
            case Types.BIGINT:
            case Types.TINYINT:
                result = this.valore.toString();
                break;
            case Types.TIMESTAMP:
                Timestamp time = null;
                if (this.valore != null) {
                    time = (Timestamp) valore;
                }
                if (time == null) {
                    result = "NULL";
                } else {
                    result = this.convetToString(time);
                }
                break;
            case Types.DATE:
                Date theDate = null;
                if (this.valore != null) {
                    theDate = (Date) valore;
                }
                // The pattern is read from configuration on every call, even when the value is
                // null.
                SimpleDateFormat sdt = new SimpleDateFormat(PersistenceConfiguration.GetInstance().getParametro("FROM_DB_DATE_FORMAT"));
                if (theDate == null) {
                    result = "NULL";
                } else {
                    result = this.convertToString(sdt.format(theDate));
                }
                break;
            case Types.BLOB:
                // Keeps the part of the Blob's toString after the first @; when there is no @,
                // indexOf gives -1, so the whole string is kept.
                Blob b = (Blob) this.valore;
                String stringBlob = b.toString();
                result = stringBlob.substring(stringBlob.indexOf("@") + 1);
                break;
            case Types.NULL:
                result = "NULL";
                break;
            default:
                result = String.valueOf(this.valore);
        }

        return result;
    }

    /**
     * Doubles embedded double quotes and wraps the text in double quotes. With like, asterisks
     * become % wildcards, or the whole text is wrapped in % when there are none: abc gives
     * "%abc%", a*c gives "a%c".
     */
    protected String convertToString(String string) {
        String result = "";
        string = string.replace("\"", "\"\"");
        if (this.operatore.toLowerCase().equals("like")) {
            if (string.contains("*")) {
                string = string.replace("*", "%");
            } else {
                string = "%" + string + "%";
            }
        }
        result = "\"" + string + "\"";
        return result;
    }


    /**
     * A missing or unusable FROM_DB_DATETIME_FORMAT setting becomes a SerenaException.
     */
    protected String convetToString(Timestamp data) throws SerenaException {
        String result = "";
        SimpleDateFormat dateFormat = null;
        try {
            dateFormat = new SimpleDateFormat(PersistenceConfiguration.GetInstance().getParametro("FROM_DB_DATETIME_FORMAT"));
        } catch (Exception e) {
            String errorMsg = "Impossibile convertire in stringa un campo DATA_ORA. Assicurarsi che config_persistence contenga il parametro FROM_DB_DATETIME_FORMAT";
            LogService.getInstance().error(errorMsg);
            throw new SerenaException(errorMsg);
        }

        result = "\"" + dateFormat.format(data) + "\"";
        return result;
    }

    /**
     * Splits on commas without trimming and quotes each piece through convertToString, so with the
     * base quoting a,b gives ( "a","b" ).
     */
    public String getInClause(String nome, String value) {

        String[] valArray = value.split(",");

        String res = "( ";
        for (String elem : valArray) {
            res = res + convertToString(elem) + ",";
        }
        res = res.substring(0, res.length() - 1);
        res = res + " )";
        return res;
    }


    public abstract String unifyErrorCode(String exCode);

    protected abstract String sqlPerData() throws SerenaException;

    public abstract String asSqlSpCall(String nomeStoreProcedure, ArrayList parametri) throws SerenaException;


    public abstract Blob setDataIntoBlob(Blob blob1, byte[] b) throws SQLException;

    public abstract String processLimitSqlFragment(String from, String to) throws SerenaException;
}
