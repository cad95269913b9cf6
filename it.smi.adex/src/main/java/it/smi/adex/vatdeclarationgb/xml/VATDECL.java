/*
 * JAXB-bound root element VATDECL, holding the VAT number, two period strings and nine box amounts
 * as plain fields with getters and setters. CreateXmlGb fills an instance and marshals it to XML,
 * which is then checked against an XSD.
 */
package it.smi.adex.vatdeclarationgb.xml;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access makes JAXB read and write the fields directly, not the getters; propOrder fixes the
 * element order in the output, so adding or renaming a field also means changing this list.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "vatno",
    "periodid",
    "periodfrom",
    "periodto",
    "box1",
    "box2",
    "box3",
    "box4",
    "box5",
    "box6",
    "box7",
    "box8",
    "box9"
})
@XmlRootElement(name = "VATDECL")
public class VATDECL {

    // required=true marks the element as mandatory in the JAXB model; a field left null is still
    // written as no element, which schema validation can reject.
    @XmlElement(name = "VATNO", required = true)
    protected BigInteger vatno;
    // Optional; when null, as with BOX3 and BOX5 when they are zero, JAXB writes no element.
    @XmlElement(name = "PERIODID")
    protected String periodid;
    @XmlElement(name = "PERIODFROM")
    protected String periodfrom;
    @XmlElement(name = "PERIODTO")
    protected String periodto;
    // BigDecimal boxes keep the scale of the value given, so 10.50 is written with two decimals.
    @XmlElement(name = "BOX1", required = true)
    protected BigDecimal box1;
    @XmlElement(name = "BOX2", required = true)
    protected BigDecimal box2;
    @XmlElement(name = "BOX3")
    protected BigDecimal box3;
    @XmlElement(name = "BOX4", required = true)
    protected BigDecimal box4;
    @XmlElement(name = "BOX5")
    protected BigDecimal box5;
    // BOX6 to BOX9 hold whole numbers only; CreateXmlGb rounds the amounts before setting them.
    @XmlElement(name = "BOX6", required = true)
    protected BigInteger box6;
    @XmlElement(name = "BOX7", required = true)
    protected BigInteger box7;   
    @XmlElement(name = "BOX8", required = true)
    protected BigInteger box8;
    @XmlElement(name = "BOX9", required = true)
    protected BigInteger box9;
 
    // JAXB needs this no-argument constructor to create instances.
    public VATDECL() { }
    
    public BigInteger getVATNO() {
        return vatno;
    }
    
    public void setVATNO(BigInteger value) {
        this.vatno = value;
    }
    
    public String getPERIODID() {
        return periodid;
    }
    
    public void setPERIODID(String value) {
        this.periodid = value;
    }


    public String getPERIODFROM() {
        return periodfrom;
    }

    public void setPERIODFROM(String value) {
        this.periodfrom = value;
    }
    
    public String getPERIODTO() {
        return periodto;
    }
  
    public void setPERIODTO(String value) {
        this.periodto = value;
    }
    
    public BigDecimal getBOX1() {
        return box1;
    }
   
    public void setBOX1(BigDecimal value) {
        this.box1 = value;
    }
    
    public BigDecimal getBOX2() {
        return box2;
    }
    
    public void setBOX2(BigDecimal value) {
        this.box2 = value;
    }
    
    public BigDecimal getBOX3() {
        return box3;
    }

    public void setBOX3(BigDecimal value) {
        this.box3 = value;
    }
   
    public BigDecimal getBOX4() {
        return box4;
    }
   
    public void setBOX4(BigDecimal value) {
        this.box4 = value;
    }
    
    public BigDecimal getBOX5() {
        return box5;
    }
   
    public void setBOX5(BigDecimal value) {
        this.box5 = value;
    }
   
    public BigInteger getBOX6() {
        return box6;
    }
    
    public void setBOX6(BigInteger value) {
        this.box6 = value;
    }
   
    public BigInteger getBOX7() {
        return box7;
    }

    public void setBOX7(BigInteger value) {
        this.box7 = value;
    }
  
    public BigInteger getBOX8() {
        return box8;
    }
    
    public void setBOX8(BigInteger value) {
        this.box8 = value;
    }
  
    public BigInteger getBOX9() {
        return box9;
    }
    
    public void setBOX9(BigInteger value) {
        this.box9 = value;
    }

}
