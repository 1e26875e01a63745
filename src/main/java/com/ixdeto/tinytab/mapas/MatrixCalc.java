package com.ixdeto.tinytab.mapas;

/**
 * Solves square linear systems for the map calibration.
 */
public class MatrixCalc {

	/**
	 * Solves the n x n system A·x = b by Gaussian elimination with partial pivoting and writes the
	 * solution into x. A and b are overwritten. Returns false when the matrix is singular, e.g.
	 * for three collinear calibration points.
	 */
	public boolean resolver(double[][] a, double[] b, double[] x, int n) {
		// escala para decidir cuando un pivote es cero
		double escala = 0;
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				escala = Math.max(escala, Math.abs(a[i][j]));
		if (escala == 0)
			return false;
		double eps = escala * n * 1e-12;

		for (int k = 0; k < n; k++) {
			// pivote: la fila con el mayor valor en la columna k
			int p = k;
			for (int i = k + 1; i < n; i++) {
				if (Math.abs(a[i][k]) > Math.abs(a[p][k]))
					p = i;
			}
			if (Math.abs(a[p][k]) <= eps)
				return false;
			if (p != k) {
				double[] fila = a[p];
				a[p] = a[k];
				a[k] = fila;
				double t = b[p];
				b[p] = b[k];
				b[k] = t;
			}
			for (int i = k + 1; i < n; i++) {
				double f = a[i][k] / a[k][k];
				b[i] -= f * b[k];
				for (int j = k; j < n; j++)
					a[i][j] -= f * a[k][j];
			}
		}
		// sustitucion hacia atras
		for (int i = n - 1; i >= 0; i--) {
			double s = b[i];
			for (int j = i + 1; j < n; j++)
				s -= a[i][j] * x[j];
			x[i] = s / a[i][i];
		}
		return true;
	}
}
