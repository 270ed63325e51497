/*
 * Turns XML records into counted distributions and into JFreeChart images saved as PNG files for
 * an HTTP session. buildDistributionXMLDataset groups each record by the values found at dotted
 * paths and writes one XML entry per distinct combination, with its count, label, link and
 * caption. createDistribution and createDistributionBar chart each group as a 3D pie or bar chart
 * and write each entry's drawing colour back into the XML. createBarPlot2DChart stacks category
 * datasets into one combined bar chart, and createXYGraph plots time series read from
 * attribute-marked nodes. Saved images go to a ChartDeleter kept under a session attribute, and
 * the pixel size and optional minimum range set on an instance apply to its later calls.
 */
package eu.lordedor.serena.application.modules.stat.builder;

import eu.lordedor.serena.common.BeanCache;
import eu.lordedor.serena.exception.SerenaException;
import eu.lordedor.serena.logging.LogService;
import eu.lordedor.serena.persistence.PersistenceConfiguration;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.servlet.ChartDeleter;
import org.jfree.chart.servlet.ServletUtilities;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.util.Rotation;

/**
 * Crea oggetti jfreechars 
 */
public class StatFactory {
	/**Separatore per la divisione delle varie entra delle stringhe parziali.*/
	private static final String SEPARATORE_PERMAP = "h3w__piz_";
	/**Separatore di categorie nel risultato della query.*/
	public static final String SEPARATORE_RESULT = "/@/@";
	/**Tag del singolo dato del grafico (tag primario). */
	private static final String TAG_STAT_DISTRIBUTION = "Stat_Distribution";
	/**Tag dell'etichetta della sotto-misura. */
	public static final String TAG_STAT_LABEL = "label";
	/**Tag della valore della sotto-misura. */
	public static final String TAG_STAT_VALUE = "value";
	/**Tag dell'hyperlink della sotto-misura */
	public static final String TAG_STAT_HREF = "href";
	/**
	 * Tag of the caption built from the filter paths; it is written before the label in each
	 * distribution entry and read back as "filter" by the dataset builders.
	 */
	private static final String TAG_STAT_FILTER_LABEL = "filter";
	/**Stringa che sarà assegnata a tutti i valore non inizializzati */
	private static final String NOT_SELECTED = "Non Selezionato";
	/**Oltrepassato questo numero di dati, le etichette dell'asse X non saranno visualizzate.*/
	private static final int MAX_DATASET_WITH_X_VALUE = 20;
	/**Separatore utilizzato all'interno della stringa per le etichette composte. */
	public static final String SEPARATORE_CATEGORIA = "@cat@";
	/**Separatore utilizzato all'interno della stringa per i valore dell'etichetta. */
	public static final String SEPARATORE_VALORE = "@val@";
				
	/**
	 * Session that receives the PNG files and the shared ChartDeleter; createDistribution,
	 * createDistributionBar and createXYGraph read it without a null check, and only
	 * addToChartDeleter tests it for null.
	 */
	private HttpSession session;	
	/**
	 * Image size in pixels for every PNG saved here; set it before calling a chart method.
	 */
	private int pixelWidth = 650;
	private int pixelHeight = 500;
	/**
	 * Minimum span of the value axis for 2D bar sub-plots, applied only while hasMinimumRangeSize
	 * is true; setMinimumRangeSize sets both fields.
	 */
	private boolean hasMinimumRangeSize = false;
	private double minimumRangeSize = 1;
	
	/**Costruttore.*/
	public StatFactory(HttpSession session) {
		this.session = session;
	}

	public int getPixelWidth() {
		return pixelWidth;
	}

	public void setPixelWidth(int pixelWidth) {
		this.pixelWidth = pixelWidth;
	}

	public int getPixelHeight() {
		return pixelHeight;
	}

	public void setPixelHeight(int pixelHeight) {
		this.pixelHeight = pixelHeight;
	}

	/**
	 * Costruisce XML dei dati integrale.
	 * @param dataSource XML dei dati
	 * @param filter array dei filtri
	 */
	public Element buildDistributionXMLDataset(Element dataSource, String[][] filter) {
		// One counting map and one link map per filter group, at matching indexes; TreeMap keeps
		// keys sorted, so entries come out in key order.
		Vector<TreeMap<String, Integer>> valCounts = new Vector<TreeMap<String, Integer>>();	
		Vector<TreeMap<String, String>> valHrefs = new Vector<TreeMap<String, String>>();
		for (int k = 0; k < filter.length; k++) {
			valCounts.add(new TreeMap<String, Integer>());
			valHrefs.add(new TreeMap<String, String>());
		}
		// Each direct child of dataSource is one record, and it is counted once in every filter
		// group.
		for (Element data : dataSource.elements()) {				
			for (int k = 0; k < valCounts.size(); k++) {
				try {								
					TreeMap<String, Integer> valCount = valCounts.get(k);
					TreeMap<String, String> valHref = valHrefs.get(k);
					String datares = "";
					String href = "";
					// Builds the record's key for group k by joining the values at each path of
					// filter[k]; for example, paths {"Person.age", "Person.address.city"} on a
					// record with age 7 and city Rome give "00007" + SEPARATORE_PERMAP + "Rome".
					for (String originalPartData : filter[k]) {
						String partData = originalPartData;						
						// The first segment names the record itself and is dropped, so each path
						// needs at least one dot.
						int index = partData.indexOf(".");
						String parentName = partData.substring(0, index);					
						partData = partData.substring(index + 1);
						Element child = (Element)data.clone();
						// Middle segments walk down nested elements: "Person.address.city"
						// descends into address and leaves "city" as the element whose text is
						// read. A missing step leaves child null, and the value becomes
						// NOT_SELECTED.
						while (partData.contains(".") && child != null) {
							index = partData.indexOf(".");
							parentName = partData.substring(0, index);
							child = child.element(parentName);
							partData = partData.substring(index + 1);
						}
						// An empty key means this is the group's first path, whose value starts
						// the key; later paths are appended after SEPARATORE_PERMAP.
						if (datares.equals("")) {
							if (child != null) {									
								// elementText gives null when the final element is missing; the
								// isEmpty call then throws a NullPointerException, and the catch
								// below drops this record from this group.
								datares = child.elementText(partData);
								if (datares.isEmpty()) {									
									datares = NOT_SELECTED;
								} else {
									try {
									// Pads whole numbers to five digits so the TreeMap's string
									// order follows numeric order (9 and 10 become 00009 and
									// 00010); non-numeric text is kept as is. Only the first
									// path's value is padded.
									datares = new DecimalFormat("00000").format(Integer.parseInt(datares));
									} catch(NumberFormatException e) {									
									}
								}
								
								// The link pairs each path with its value as path +
								// SEPARATORE_VALORE + value, joined by SEPARATORE_CATEGORIA; here
								// the raw element text is used, not the padded form.
								if (!href.equals("")) {
									href += SEPARATORE_CATEGORIA;									
								}
								
								href += originalPartData
										+ SEPARATORE_VALORE
										+ child.elementText(partData);
								
							} else {
								datares = NOT_SELECTED;
								
								if (!href.equals("")) {
									href += SEPARATORE_CATEGORIA;									
								}
								
								href += originalPartData
										+ SEPARATORE_VALORE
										+ NOT_SELECTED;
								
							}
						
						} else {
							// Later paths use NOT_SELECTED for a missing or empty value and are
							// never zero-padded.
							String resToAdd = NOT_SELECTED;
							if (child != null) {
								resToAdd = child.elementText(partData);
								if (resToAdd.equals(""))
									resToAdd = NOT_SELECTED;
							}
							// Concatena il risultato con SEPARATORE_PERMAP
							datares += SEPARATORE_PERMAP + resToAdd;
							
							if (!href.equals("")) {
								href += SEPARATORE_CATEGORIA;									
							}
							
							href += originalPartData
									+ SEPARATORE_VALORE
									+ resToAdd;
							
						}	
					}
					// Counts records per distinct key; the link is stored only for the first
					// record that produced the key.
					if (valCount.containsKey(datares)) {									
						valCount.put(datares, valCount.get(datares) + 1);
					} else {									
						valCount.put(datares, 1);									
						valHref.put(datares, href);
					}
				} catch(NullPointerException e) {
					
				}
			}	
		}					
		// The result is a service element with one filter_k child per group, each holding one
		// Stat_Distribution per distinct key, in sorted key order.
		Element ret = DocumentHelper.createElement("service");
		for (int k = 0; k < valCounts.size(); k++) {
			Element filterkRet = ret.addElement("filter_" + k);				
			for (String key : valCounts.get(k).keySet()) {
				// The caption is rebuilt for each key but depends only on filter[k], so every
				// entry of a group gets the same caption.
				String filterString = "";
				for (String atom : filter[k]) {
					try {
					String retAtom = "";
					// Segments are read in pairs as bean name and attribute name, and each pair is
					// replaced by the attribute's label from BeanCache, so "A.b.c.d" becomes
					// label(A.b).label(c.d). Any failure, such as an odd segment count or an
					// unknown attribute, logs a warning and keeps the raw path.
					String[] parts = atom.split("\\.");
					for (int count = 0; count < parts.length; count=count+2) {								
						String clsName = parts[count];
						Element interfaceBean = BeanCache.getInstance().getInterfaceBean(clsName);							
						Element item = (Element)interfaceBean.selectSingleNode("./attributes/item[name = '"+parts[count+1]+"']");							
						retAtom += "."+item.elementText("label");
					}
					if (retAtom.startsWith(".")){								
						retAtom = retAtom.substring(1);
					}
					atom = retAtom;
					} catch (Exception e) {
						LogService.getInstance().warn("[StatFactory] Problema nella crezione etichetta statistiche:");
					}
					// The group's path captions are joined by SEPARATORE_RESULT, and the trailing
					// separator is cut off below.
					filterString += atom + SEPARATORE_RESULT;					
				}
				if (filterString.endsWith(SEPARATORE_RESULT)) {
					filterString = filterString.substring(0, filterString.length() - SEPARATORE_RESULT.length());
				}
				Element statResult = filterkRet.addElement(TAG_STAT_DISTRIBUTION);
				Element filterLabel = statResult.addElement(TAG_STAT_FILTER_LABEL);
				filterLabel.addCDATA(filterString);
				Element label = statResult.addElement(TAG_STAT_LABEL);
				Element href = statResult.addElement(TAG_STAT_HREF);
				href.setText(valHrefs.get(k).get(key)+"");
				StringBuffer buffer = new StringBuffer();
				// The key is split back into its path values, leading zeros are removed and the
				// values are rejoined with SEPARATORE_RESULT, so "00007" + SEPARATORE_PERMAP +
				// "Rome" becomes "7/@/@Rome".
				String[] labelValues = key.split(SEPARATORE_PERMAP);
				buffer.append(removeZeros(labelValues[0]));
				for (int i = 1; i < labelValues.length; i++) {
					String labelValue = labelValues[i];
					labelValue = removeZeros(labelValue);
					buffer.append(SEPARATORE_RESULT);
					buffer.append(labelValue);
				}
				label.addCDATA(buffer.toString());
				Element value = statResult.addElement(TAG_STAT_VALUE);
				// The number of records in this group that produced the key.
				value.setText(valCounts.get(k).get(key)+"");				
			}
		}
		return ret;
	}	
	
	private JFreeChart createPiePlot3DChart(PieDataset dataset, String title) {
		// No legend, with tooltips and URLs; each slice label shows key = count(percent), while
		// the legend generator shows only the key.
		JFreeChart chart = ChartFactory.createPieChart3D(title, dataset, false, true, true);				
		// Aspetto del Grafico
		PiePlot3D plot = (PiePlot3D) chart.getPlot();
		initPlot(plot);			
		// The first slice starts at 290 degrees and slices are laid out clockwise.
		plot.setStartAngle(290);
		plot.setDirection(Rotation.CLOCKWISE);
		plot.setLabelGenerator(new StandardPieSectionLabelGenerator(
				"{0} = {1}({2})", NumberFormat.getNumberInstance(), NumberFormat.getPercentInstance()));
		plot.setLegendLabelGenerator(new StandardPieSectionLabelGenerator(
				"{0}", NumberFormat.getNumberInstance(), NumberFormat.getPercentInstance()));				
		return chart;
	}
	
	/**
	 * Costruisce un diagramma a barre in 3d a partire da un CategoryDataset.
	 * @param dataset
	 * @param title
	 */
	private JFreeChart createBarPlot3DChart(DefaultCategoryDataset dataset, String title, String assex, String assey) {
		// Vertical 3D bars without legend, with tooltips; the renderer cast below relies on
		// createBarChart3D supplying a BarRenderer3D.
		JFreeChart chart = ChartFactory.createBarChart3D(title, assex, assey, dataset, PlotOrientation.VERTICAL, false, true, false);
		CategoryPlot plot = chart.getCategoryPlot();		
		initPlot(plot);
		plot.setRangeGridlinePaint(new Color(0, 0, 0));		
		CategoryAxis axis = plot.getDomainAxis();
		// Category labels are tilted upward by pi/8 radians, that is 22.5 degrees.
		axis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 8));
		BarRenderer3D renderer = (BarRenderer3D) plot.getRenderer();		
		renderer.setDrawBarOutline(false);	
		return chart;		
	}
	
	/**
	 * Inizializza generali caratteristiche del Plot.
	 * @param plot
	 */
	private void initPlot(Plot plot) {			
		// Alpha 0.7 draws plot shapes 30% transparent.
		plot.setForegroundAlpha(0.7F);
		plot.setNoDataMessage("Nessun dato presente");
		plot.setNoDataMessageFont(new Font("Arial",25,25));
		plot.setNoDataMessagePaint(Color.red);
		plot.setBackgroundPaint(new Color(255, 255, 255));		
		// createDistribution and createDistributionBar cast the drawing supplier back to
		// SerenaDrawingSupplier to read entry colours, so the charts they colour must pass through
		// here.
		plot.setDrawingSupplier(new SerenaDrawingSupplier());		
	}
	
	/**
	 * Crea un BarPlot2D
	 */
	public String createBarPlot2DChart(DefaultCategoryDataset dataset, String title, String assex, String assey) throws IOException {
		// Wraps the single dataset and axis label in one-element arrays and delegates, so both
		// overloads share the same styling and saving.
		DefaultCategoryDataset[] datasets = new DefaultCategoryDataset[1];
		datasets[0] = dataset;
		String[] assiy = new String[1];
		assiy[0] = assey;
		return createBarPlot2DChart(datasets, title, assex, assiy);
	}
	
	/**
	 * Crea un grafico con più di un plot. 
	 * @param datasets
	 * @param title
	 * @param assex
	 * @param assiy
	 * @return filename dell'immagine generata
	 */
	public String createBarPlot2DChart(DefaultCategoryDataset[] datasets, String title, String assex, String[] assiy) throws IOException {		
		// One domain axis shared by every sub-plot; each sub-plot keeps its own value axis.
		CategoryAxis domainAxis = new CategoryAxis(assex);
		domainAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(Math.PI / 8));
		CombinedDomainCategoryPlot combinedPlot = new CombinedDomainCategoryPlot(domainAxis);
		// datasets and assiy are read at the same index, so assiy needs at least as many labels as
		// there are datasets.
		CategoryPlot[] plots = new CategoryPlot[datasets.length];	
		for (int i = 0; i < datasets.length; i++) {			
			plots[i] = createCategorySubPlot(datasets[i], assiy[i]);
			initPlot(plots[i]);
			plots[i].setOutlineVisible(false);
			plots[i].setRangeGridlinePaint(new Color(0, 0, 0));
			BarRenderer renderer = (BarRenderer) plots[i].getRenderer();
			renderer.setShadowVisible(false);
			renderer.setBarPainter(new StandardBarPainter());
			// Bars get a minimum length of 1.5 and a width of at most 10% of the available space,
			// with no gap between bars of one category.
			renderer.setMinimumBarLength(1.5);
			renderer.setItemMargin(0);
			renderer.setMaximumBarWidth(0.1);
			// Each sub-plot gets weight 1, so the sub-plots share the height equally.
			combinedPlot.add(plots[i], 1);
		}
		JFreeChart chart = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, combinedPlot, false); 
		 
		// Unlike the 3D and time-series methods, this path saves through generateFileFromChart,
		// which skips the ChartDeleter when the session is null.
		String filename = generateFileFromChart(chart);	
		return filename;
	}
	
	/**
	 * The domain axis is left null because the CombinedDomainCategoryPlot supplies the shared one;
	 * the minimum range size applies only after setMinimumRangeSize has enabled it.
	 */
	private CategoryPlot createCategorySubPlot(DefaultCategoryDataset dataset, String assey) {	
		NumberAxis rangeAxis = new NumberAxis(assey);		
		rangeAxis.setStandardTickUnits(NumberAxis.createStandardTickUnits());		
		if (hasMinimumRangeSize)
			rangeAxis.setAutoRangeMinimumSize(minimumRangeSize);
		BarRenderer renderer = new BarRenderer();		
		CategoryPlot plot = new CategoryPlot(dataset, null, rangeAxis, renderer);						
		return plot;
	}
	
	/**
	 * Genera un file da un oggetto JFreeChart e lo aggiunge al ChartDeleter della sessione.
	 * @param chart
	 * @return filename
	 * @throws IOException
	 */
	private String generateFileFromChart(JFreeChart chart) throws IOException {
		// ServletUtilities writes the PNG to the temporary directory and returns the generated
		// file name.
		String filename = ServletUtilities.saveChartAsPNG(
				chart, pixelWidth, pixelHeight, session);				
		// Aggiunge il file al chart deleter
		addToChartDeleter(filename);
		return filename;
	}
	
	/**
	 * Aggiunge il file corrispondente al grafico in input al ChartDeleter della sessione.
	 * @param filename
	 */
	private void addToChartDeleter(String filename) {
		// Without a session there is nowhere to keep the deleter, so the file is not registered.
		if (session == null) return;
		ChartDeleter chartDeleter;
		// The deleter lives under the session attribute JFreeChart_Deleter and is created on first
		// use; the three public chart methods repeat this lookup, so they all share one deleter
		// per session, which removes its registered files when it is unbound.
		if (session.getAttribute("JFreeChart_Deleter") == null) {
			chartDeleter = new ChartDeleter();
			session.setAttribute("JFreeChart_Deleter", chartDeleter);		
		} else {
			chartDeleter = (ChartDeleter) session.getAttribute("JFreeChart_Deleter");
		}
		chartDeleter.addChart(filename);
	}
	
	/**
	 * Prepara il dataset e genera un PiePlot3D per ogni filtro.
	 * @param dataSource
	 * @param filters
	 * @param title
	 * @return mappa filename delle immagini generate -> elemento del filtro
	 */
	public HashMap<String,Element> createDistribution(Element dataSource, String[][] filters, String title) throws IOException {
		// Builds the distribution XML first and charts each filter_k group from it; the returned
		// map points to these same elements, which by then carry a color child per entry.
		Element res = this.buildDistributionXMLDataset(dataSource, filters);
		HashMap<String,Element> returnVal = new HashMap<String, Element>();		
		ChartDeleter chartDeleter;
		// Requires a non-null session, since the attribute is read without a check.
		if (session.getAttribute("JFreeChart_Deleter") == null) {
			chartDeleter = new ChartDeleter();
			session.setAttribute("JFreeChart_Deleter", chartDeleter);		
		} else {
			chartDeleter = (ChartDeleter) session.getAttribute("JFreeChart_Deleter");
		}		
		int i = 0;
		for (Element filter : res.elements()) {			
			PieDataset dataset = createPieDataset(filter);			
			JFreeChart chart = createPiePlot3DChart(dataset, title);			
			// addColors runs before the PNG is written, so the colours recorded in the XML come
			// from the supplier that then draws the slices.
			SerenaDrawingSupplier drawingSupplier = (SerenaDrawingSupplier)chart.getPlot().getDrawingSupplier();
			addColors(filter, drawingSupplier);
			// A failed write is logged and that group is left out of the map, while the remaining
			// groups are still charted.
			try {		
				String filename = ServletUtilities.saveChartAsPNG(
						chart, pixelWidth, pixelHeight, session);
				// Keyed by file name, so a caller can find which group each image shows.
				returnVal.put(filename, filter);
				// Aggiunge il file al chart deleter
				chartDeleter.addChart(filename);
				i++;
			} catch (IOException e) {
				LogService.getInstance().warn("Problemi in scrittura del file nella creazione dell'immagine");
				e.printStackTrace();
			}
		}
		return returnVal;
	}
	
	/**
	 * Genera un PieDataset sfruttando i dati contenuti nell'Element in input
	 * @param dataset Element dove è contenuto il dataset
	 */
	private PieDataset createPieDataset(Element dataset) {
		DefaultPieDataset result = new DefaultPieDataset();
		for (Element data : dataset.elements()) {
			// Inserisce come valore il numero di dati, ma all'interno del dataset verranno visualizzati solo i label
			// (personalizzati nel plot: plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0} = {1}({2})")))
			result.setValue(
			 (   data.elementText("filter").replace(SEPARATORE_RESULT, " - ").replace(SEPARATORE_VALORE, " ")+
				 " = "+
				 data.elementText("label").replace(SEPARATORE_RESULT, " - ").replace(SEPARATORE_VALORE, " ")), 
				 Integer.parseInt(data.elementText("value")));
		}
		return result;
	}	
	
	
	/**
	 * Genera un CategoryDataset sfruttando i dati contenuti nell'Element in input
	 * @param dataset Element dove è contenuto il dataset
	 */
	private DefaultCategoryDataset createDefaultCategoryDataset(Element dataset) {
		DefaultCategoryDataset result = new DefaultCategoryDataset();
		Collection<Element> datasetElements = dataset.elements();
		for (Element data : datasetElements) {
			int value = Integer.parseInt(data.elementText("value"));
			String filterLabel = data.elementText("filter");
			String statLabel = data.elementText("label");
			// The column label drops leading zeros and makes separators readable, while the row
			// key keeps the raw caption and label, so each entry becomes its own series.
			String xLabel = removeZeros(statLabel).replace(SEPARATORE_RESULT, " - ").replace(SEPARATORE_VALORE, " ");
			// Nasconde l'etichetta della x se ci sono troppi valori (MAX_DATASET_WITH_X_VALUE)
			if (datasetElements.size() > MAX_DATASET_WITH_X_VALUE) {
				xLabel = "";
			}
			result.setValue(value, 
					(filterLabel+ " = " + statLabel), xLabel);		
		}
		return result;
	}
	
	/**
	 * Genera un diagramma XY
	 * @param data Element dove è contenuto il dataset	
	 */
	public Vector<String> createXYGraph(Element data, String title, String assex, String assey) {
		// Holds at most one file name and is empty when the PNG cannot be written.
		Vector<String> returnVal = new Vector<String>();		
		ChartDeleter chartDeleter;
		if (session.getAttribute("JFreeChart_Deleter") == null) {
			chartDeleter = new ChartDeleter();
			session.setAttribute("JFreeChart_Deleter", chartDeleter);		
		} else {
			chartDeleter = (ChartDeleter) session.getAttribute("JFreeChart_Deleter");
		}
		XYDataset dataset = createTimeSeriesDataset(data);	
		
		// Legend and tooltips on, no URLs; the x values are minutes built from each item's date.
		JFreeChart chart = ChartFactory.createTimeSeriesChart(
				title,
				assex,
				assey,
				dataset,
				
				true, true, false);
		XYPlot plot = (XYPlot) chart.getPlot();		
		plot.setOutlineVisible(false);		
		plot.setBackgroundPaint(new Color(255, 255, 255));		
		plot.setRangeGridlinePaint(new Color(0, 0, 0));
		// Every series is drawn as a solid 3-pixel line.
		for (int i = 0; i < chart.getXYPlot().getSeriesCount(); i++) {
			setSeriesStyle(chart, i, STYLE_LINE);	
		}
		try {
			String filename = ServletUtilities.saveChartAsPNG(
					chart, pixelWidth, pixelHeight, session);
			returnVal.add(filename);			
			// Aggiunge il file al chart deleter
			chartDeleter.addChart(filename);
		} catch (IOException e) {
			LogService.getInstance().warn("Problemi in scrittura del file nella creazione dell'immagine");
			e.printStackTrace();
		}
		return returnVal;
	}
	
	/**
	 * Genera un dataset di serie temporali sfruttando i dati contenuti nell'Element in input
	 * @param data Element dove è contenuto il dataset	
	 */
	private XYDataset createTimeSeriesDataset(Element data) {
		TimeSeriesCollection dataset = new TimeSeriesCollection();
		HashMap<Integer, TimeSeries> series = new HashMap<Integer, TimeSeries>();		
		boolean init = false;
		// aggiungono a series tutte le serie presenti 
		for (Element item : data.elements()) {
			// controllo innestato solo sul primo elemento della colonna (sono tutte uguali) 
			if (!init){
				int i = 0;				
				for(Element it : item.elements()) {					
		          // processChildren numbers the series from 0 in the order of the item's children,
		          // giving at most one series per child.
		          i = this.processChildren(series, it, i);					
					init = true;
				}
			}
			// Every descendant marked time-series-attr="on", in document order; the n-th one feeds
			// series n. With children <a on/> and <b><c on/><d on/></b>, series a=0 and c=1 exist,
			// and d maps to index 2, which has no series, so its failed update is swallowed and
			// the value is dropped.
			Collection<Element> validNodes = (Collection) item.selectNodes(".//*[@time-series-attr=\"on\"]");			
			DateFormat myDateFormat;	
			// The item's timestamp is the text of its direct child marked time-series-attr="date".
			String date = item.selectSingleNode("./*[@time-series-attr=\"date\"]").getText();
			DateFormat myDateTimeFormat = null;
			try {
				// Both formats come from the persistence configuration and are read again for
				// every item; a lookup failure leaves that format null.
				myDateTimeFormat = new SimpleDateFormat(PersistenceConfiguration.GetInstance().getParametro("INTERFACE_DATETIME_FORMAT"));
			} catch (SerenaException e1) {
				e1.printStackTrace();
			}
			 myDateFormat = null;
			try {
				myDateFormat = new SimpleDateFormat(PersistenceConfiguration.GetInstance().getParametro("INTERFACE_DATE_FORMAT"));
			} catch (SerenaException e1) {
				e1.printStackTrace();
			}
			Minute giorno = null;
			// The date-time format is tried first and the date-only format is the fallback. An
			// empty date with a date-time format set leaves giorno null, so the item adds no
			// points.
			if(myDateTimeFormat != null) {			
				try {
					// Le date vuote vengono saltate
					if (date != null && !date.equals("")) {
						giorno = new Minute(myDateTimeFormat.parse(date));
					}
				} catch (ParseException e) {						
					if (myDateFormat != null) {											
						try {
							giorno = new Minute(myDateFormat.parse(date));
						} catch (ParseException e1) {									
							LogService.getInstance().warn("LA DATA NON RISPETTA NESSUNO DEI DUE FORMATI (DATETIME - DATE)");
						}
					}							
				}									
			} else if (myDateFormat != null) {										
				try {
					giorno = new Minute(myDateFormat.parse(date));
				} catch (ParseException e1) {									
					LogService.getInstance().error("[Timeseries] LA DATA NON RISPETTA NESSUNO DEI DUE FORMATI (DATETIME - DATE)");
				}
			} else {
				LogService.getInstance().error("[Timeseries] Non è configurato il formato delle date");
			}
			
			int i = 0;
			for (Element node : validNodes) {
				try {
					// Values are added only when a timestamp was parsed; addOrUpdate replaces an
					// earlier value in the same minute, and text that is not a number is silently
					// skipped by the inner catch.
					if (giorno != null){
						try {
							series.get(i).addOrUpdate(giorno, Double.parseDouble(node.getText()));
						} catch (Exception e) {
						}
					}
				} catch (NumberFormatException e) {					
					e.printStackTrace();
				}
				i++;
			}
		}

		// Series enter the collection in the HashMap's iteration order.
		for(TimeSeries serie : series.values()) {			
			dataset.addSeries(serie);			
		}			
		return dataset;

	}
	
	/**
	 * Registra una serie per il nodo se time-series-attr = 'on', altrimenti cerca nei figli.
	 * @param series mappa delle serie
	 * @param it nodo da processare
	 * @param i indice della prossima serie
	 * @return indice aggiornato
	 */
	private int processChildren(HashMap<Integer, TimeSeries> series, Element it, int i){
		// A marked node becomes a series named after its element and takes the next index.
		if (it.attributeValue("time-series-attr") != null && it.attributeValue("time-series-attr").equals("on")) {																					
			series.put(i, new TimeSeries(it.getName(), Minute.class));
			i++;
			return i;
		} else if (!it.elements().isEmpty()){
			int oldi = i;
			// esiste almeno un figlio
			for (Element el : it.elements()){
				i = processChildren(series, el, i);
				if (i != oldi) {
					// sono entrato in un sotto nodo, esco. (ne resta uno solo in genere)
					break;
				}
			}
			return i;
		} else {
			return i;
		}
	}
	
	/**
	 * Stroke style names accepted by setSeriesStyle, compared ignoring case.
	 */
	public static final String STYLE_LINE = "line";
	public static final String STYLE_DASH = "dash";
	public static final String STYLE_DOT = "dot";
	
	private BasicStroke toStroke(String style) {
		BasicStroke result = null;
		if (style != null) {			
			// Every style is 3 pixels wide: dash draws 5-pixel dashes and gaps, and dot draws
			// 3-pixel dashes and gaps. Any other name yields null.
			final float lineWidth = 3.0f;
			final float dash1[] = { 5.0f };						
			final float dot[] = { lineWidth };
			if (style.equalsIgnoreCase(STYLE_LINE)) {
				result = new BasicStroke(lineWidth);
			} else if (style.equalsIgnoreCase(STYLE_DASH)) {
				result = new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f,
						dash1, 0.0f);
			} else if (style.equalsIgnoreCase(STYLE_DOT)) {				
				result = new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 2.0f,
						dot, 0.0f);
			}
		}
		return result;		
	}
	
	/**
	 * Sets the stroke of one series on the renderer of a category or XY plot; nothing happens when
	 * chart or style is null, other plot types only print a message, and renderer errors are
	 * printed rather than thrown.
	 */
	public void setSeriesStyle(JFreeChart chart, int seriesIndex, String style) {
		if (chart != null && style != null) {
			BasicStroke stroke = toStroke(style);			
			Plot plot = chart.getPlot();
			if (plot instanceof CategoryPlot) {				
				CategoryPlot categoryPlot = (CategoryPlot) chart.getCategoryPlot();
				CategoryItemRenderer cir = categoryPlot.getRenderer();								
				try {
					cir.setSeriesStroke(seriesIndex, stroke);
				} catch (Exception e) {
					System.err.println("Error setting style '" + style + "' for series '" + seriesIndex + "' of chart '" + chart + "': " + e);
				} 
			} else if (plot instanceof XYPlot) {
				XYPlot xyPlot = (XYPlot) chart.getXYPlot();
				XYItemRenderer xyir = xyPlot.getRenderer();								
				try {
					xyir.setSeriesStroke(seriesIndex, stroke);
				} catch (Exception e) {
					System.err.println("Error setting style '" + style + "' for series '" + seriesIndex + "' of chart '" + chart + "': " + e);
				} 
			} else {
				System.out.println("setSeriesColor() unsupported plot: " + plot);
			}
		}
	}

	public double getMinimumRangeSize() {
		return minimumRangeSize;
	}

	/**
	 * Setting a value also enables it for later 2D bar charts.
	 */
	public void setMinimumRangeSize(double minimumRangeSize) {
		this.minimumRangeSize = minimumRangeSize;
		hasMinimumRangeSize = true;
	}
	
	public boolean isHasMinimumRangeSize() {
		return hasMinimumRangeSize;
	}

	/**
	 * Turns the minimum off but keeps the stored value for getMinimumRangeSize.
	 */
	public void disableMinimumRangeSize() {
		this.hasMinimumRangeSize = false;
	}
	
	/**
	 * Elimina zeri iniziali non significativi 
	 * @param str
	 */
	private String removeZeros(String str) {
		// Parses the text as an int and prints it back, so "00012" becomes "12" and "-007" becomes
		// "-7"; text that is not an int, such as NOT_SELECTED or a number beyond int range, is
		// returned unchanged.
		String ret = str;
		try {
			ret = new Integer(ret).toString();
		} catch (NumberFormatException e) {
		}
		return ret;
	}
	
	private void addColors(Element filter, SerenaDrawingSupplier drawingSupplier) {	
		// The cursor is reset before reading so entry n gets the n-th paint, and again afterwards
		// so drawing, which happens only when the PNG is saved, starts from the first paint too.
		drawingSupplier.initCursor();
		Collection<Element> children = filter.elements();			
		for (Element child : children) {
			// Each entry gets a color child holding its hex colour; the cast expects the supplier
			// to hand out java.awt.Color paints.
			Element color = child.addElement("color");			
			Color c = (Color) drawingSupplier.getNextPaint();			
			String htmlcolor = buildHtmlColor(c.getRed(), c.getGreen(), c.getBlue());
			color.setText(htmlcolor);
		}
		drawingSupplier.initCursor();		
	}
	
	/**
	 * Genera il colore con la corretta sintassi HTML in formato esadecimale
	 */
	private String buildHtmlColor(int red, int green, int blue) {
		// Each channel becomes two lowercase hex digits, e.g. red 10, green 255, blue 0 give
		// "0aff00"; no leading # is added.
		String r = Integer.toHexString(red);
		if (r.length() == 1) {
			r = "0" + r;
		}
		String g = Integer.toHexString(green);
		if (g.length() == 1) {
			g = "0" + g;		
		}
		String b = Integer.toHexString(blue);
		if (b.length() == 1) {
			b = "0" + b;
		}		
		return r + g + b;
	}
	
	/**
	 * Prepara il dataset e genera un BarPlotChart3D per ogni filtro.
	 * @param dataSource
	 * @param filters
	 * @param title
	 * @return mappa filename delle immagini generate -> elemento del filtro
	 */
	public HashMap<String,Element> createDistributionBar(Element dataSource, String[][] filters, String title) throws IOException {
		// Same flow as createDistribution, but with 3D bar charts whose axes are labelled
		// Categoria and Valori.
		Element res = this.buildDistributionXMLDataset(dataSource, filters);				
		HashMap<String,Element> returnVal = new HashMap<String, Element>();
		ChartDeleter chartDeleter;
		if (session.getAttribute("JFreeChart_Deleter") == null) {
			chartDeleter = new ChartDeleter();
			session.setAttribute("JFreeChart_Deleter", chartDeleter);		
		} else {
			chartDeleter = (ChartDeleter) session.getAttribute("JFreeChart_Deleter");
		}
		for (Element filter : res.elements()) {	
			DefaultCategoryDataset dataset = createDefaultCategoryDataset(filter);
			// Each group becomes one bar chart; above 20 entries the bars lose their x labels, as
			// set in createDefaultCategoryDataset.
			JFreeChart chart = createBarPlot3DChart(dataset, title, "Categoria", "Valori");	
			SerenaDrawingSupplier drawingSupplier = (SerenaDrawingSupplier)chart.getPlot().getDrawingSupplier();
			addColors(filter, drawingSupplier);
			// A failed write is logged and that group is left out of the map, while the remaining
			// groups are still charted.
			try {		
				String filename = ServletUtilities.saveChartAsPNG(
						chart, pixelWidth, pixelHeight, session);
				returnVal.put(filename, filter);
				// Aggiunge il file al chart deleter
				chartDeleter.addChart(filename);
			} catch (IOException e) {
				LogService.getInstance().warn("Problemi in scrittura del file nella creazione dell'immagine");
				e.printStackTrace();
			}
		}
		return returnVal;
	}
	
	
}
