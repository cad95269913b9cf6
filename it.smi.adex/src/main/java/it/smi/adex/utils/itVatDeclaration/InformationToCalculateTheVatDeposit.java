/*
 * Holds two amounts, a calculation base and a VAT deposit, with no check or computation on them.
 */
package it.smi.adex.utils.itVatDeclaration;

import java.math.BigDecimal;

public class InformationToCalculateTheVatDeposit {

		private BigDecimal baseOfCalculation;
		private BigDecimal vatDeposit;

		/**
		 * Both values go through the setters, which accept null without checking.
		 */
		public InformationToCalculateTheVatDeposit(BigDecimal baseOfCalculation, BigDecimal vatDeposit) {
			setBaseOfCalculation(baseOfCalculation);
			setVatDeposit(vatDeposit);
		}

		public BigDecimal getBaseOfCalculation() {
			return baseOfCalculation;
		}

		public void setBaseOfCalculation(BigDecimal baseOfCalculation) {
			this.baseOfCalculation = baseOfCalculation;
		}

		public BigDecimal getVatDeposit() {
			return vatDeposit;
		}

		public void setVatDeposit(BigDecimal vatDeposit) {
			this.vatDeposit = vatDeposit;
		}

}
