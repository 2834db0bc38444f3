/*
 * Holds one sale line item as a set of public fields and fills it from one of four sources: an
 * XteTovarClass record, two kinds of stock-balance records, or a line of a CsfType15 file. Each
 * fill method overwrites only the fields it reads, so anything it leaves alone keeps its declared
 * default or a value from an earlier call on the same object. Numeric text is parsed either by
 * local try blocks that log the stack trace and fall back to a default, or by UtilHelper parsers
 * given a default and a log label. The two stock-balance fills share getRoundedValueRealPriceS to
 * turn the sale price into a rounded real price and then derive the percent discount from the
 * pair.
 */
package ru.quametix.armcassa;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

import ru.quametix.armcassa.progclass.CsfType15LineType2;
import ru.quametix.armcassa.progclass.MSCoSstOstatkiType1Class;
import ru.quametix.armcassa.progclass.MSCoSstOstatkiType2Class;
import ru.quametix.armcassa.progclass.SelectedInfoClass;
import ru.quametix.armcassa.progclass.XteTovarClass;
import ru.quametix.armcassa.util.LogbackConfig;
import ru.quametix.armcassa.util.UtilHelper;

import static ru.quametix.armcassa.util.UtilHelper.exceptionStacktraceToString;
import static ru.quametix.armcassa.util.UtilHelper.getBoolValueOnKeyWithMapCheck;
import static ru.quametix.armcassa.util.UtilHelper.getBoolValueOnStringWithDef;
import static ru.quametix.armcassa.util.UtilHelper.getDoubleValueOnStringWithDef;
import static ru.quametix.armcassa.util.UtilHelper.getIntValueOnKeyWithMapCheck;
import static ru.quametix.armcassa.util.UtilHelper.getIntValueOnStringWithDef;
import static ru.quametix.armcassa.util.UtilHelper.makeDelimiterTochka;
import static ru.quametix.armcassa.util.UtilHelper.rRoundTo;

public class CheckSostav
{
  private static String         infoMarkerText = "Info";
  private static String         noteMarkerText = "NOTE!";
  private static Marker         infoMarker     = MarkerFactory.getMarker( infoMarkerText );
  private static Marker         noteMarker     = MarkerFactory.getMarker( noteMarkerText );
///////////////////////////////////////////////
  private static Logger         LOG            = LogbackConfig.configure( ru.quametix.armcassa.util.FileHelper.checkForLastDelimiterPath( ru.quametix.armcassa.util.FileHelper.getDirSdPath(ru.quametix.armcassa.util.FileHelper.DirLog).getAbsolutePath() ), "armCassa", "1MB", "r.m.a.CheckSostav" );

    /**
     * Every field is public and mutable; callers read the item straight from these fields after
     * one of the fill methods has run.
     */
    public String nameTov       = "";
    public double priceTov      = 0.0;
    public double kolvoTov      = 0.0;
    public double sumTov        = 0.0;
    public int    otdelTov      = 1;
    public int    codeSdd       = 0;
    public double skidkaPrTov   = 0.0;
    public double skidkaRubTov  = 0.0;
    public int    pluTov        = 0;
    public String bcdTov        = "";
    public double priceZakTov   = 0.0;
    //коды номенклатурной группы
    public int    codeNGTov     = 0;
    public int    shemaSkTov    = 0;
    public int    idCashDoc     = 0;
    /**
     * Unit price after discounts; the Xte fill clamps it into 0..priceTov, while the other fills
     * store it as derived or read.
     */
    public double realPriceSTov = 0.0;
    public String bigBaseCode   = "";
    public int    transNumberTov= 0;
    public String bigTxtStr     = "";
    public int    podarkiType   = 0;
    public String sertNumTov    = "";
    public int    transCodeSert = 0;
    public int    brendTov      = 0;
    public String artikulTov    = "";
    public int    idViewTov     = 0;
    public boolean isXY         = false;//весовой товар
    public double sumNdsCurPos  = 0.0;
    public String innPostav1226 = "";
    public String naimPostav1225= "";
    public String telPostav1171 = "";
    public String dateTimeOperation = "";
    public int    predmRasch    = 1;//1 - товар
    public int    sposobRasch   = 4;//4 - полный расчет
    public int    priznakAgenta = 0;//признак агента по предмету расчета
    public String ffd_1044_PayingAgentOperation           = "";//Тег 1044
    public String ffd_1073_PayingAgentPhone               = "";//Тег 1073
    public String ffd_1074_ReceivePaymentsOperatorPhone   = "";//Тег 1074
    public String ffd_1075_MoneyTransferOperatorPhone     = "";//Тег 1075
    public String ffd_1026_MoneyTransferOperatorName      = "";//Тег 1026
    public String ffd_1005_MoneyTransferOperatorAddress   = "";//Тег 1005
    public String ffd_1016_MoneyTransferOperatorINN       = "";//Тег 1016
    public String groupTov                                = "";//группа товара
    public String edIzm                                   = "";//единица измерения
    public String cassaNameTov                            = "";//наименование товара для чека
    public String markCode                                = "";//код маркировки товара

/////////////////////////////////////////////////////////////////////////////
  public void getTovarParamsFromXte( XteTovarClass xtc )
  {
      nameTov     = xtc.p1TovName;
      // An empty name becomes a single space, and the receipt name in turn falls back to that
      // name, so neither ends up empty.
      if( nameTov.isEmpty() )
         nameTov = " ";
      cassaNameTov = xtc.p38_cassaNameTov;
      if( cassaNameTov.isEmpty() )
          cassaNameTov = nameTov;

      // Unlike the optional fields below, price and quantity have no emptiness check, so any text
      // that fails to parse sets them to 0 and is logged.
      try
      { priceTov    = Double.valueOf( makeDelimiterTochka( xtc.p3TovPrice ) );
      } catch( Exception e )
      { LOG.error(noteMarker, UtilHelper.exceptionStacktraceToString( e ) );
        priceTov = 0;
      }
      try
      { kolvoTov    = Double.valueOf( makeDelimiterTochka( xtc.p2TovKolvo ) );
      } catch( Exception e )
      { LOG.error(noteMarker, exceptionStacktraceToString( e ) );
        kolvoTov = 0;
      }
      // Built from the price and quantity just parsed and rounded to two decimals; a failed parse
      // of either makes the sum 0.
      sumTov = rRoundTo( priceTov * kolvoTov, 2 );
      if( !xtc.p4TovPodr.isEmpty() )
      { try
        { otdelTov = Integer.valueOf( xtc.p4TovPodr );
        } catch( Exception e )
        { LOG.error(noteMarker, exceptionStacktraceToString( e ) );
          otdelTov = 1;
        }
      }
      if( !xtc.p5TovSkidkaPr.isEmpty() )
      { try
        { skidkaPrTov= Double.valueOf(makeDelimiterTochka(xtc.p5TovSkidkaPr));
        } catch( Exception e )
        { LOG.error(noteMarker, exceptionStacktraceToString( e ) );
          skidkaPrTov = 0;
        }
      }
      if( !xtc.p6TovSkidkaRub.isEmpty() )
      { try
      { skidkaRubTov = Double.valueOf(makeDelimiterTochka(xtc.p6TovSkidkaRub));
      } catch( Exception e )
      { LOG.error(noteMarker, exceptionStacktraceToString( e ) );
        skidkaRubTov = 0;
      }
      }
      if( !xtc.p7TovPlu.isEmpty() )
      { try
        { pluTov      = Integer.valueOf( xtc.p7TovPlu );
        } catch( Exception e )
        { LOG.error(noteMarker, exceptionStacktraceToString( e ) );
          pluTov = 0;
        }
      }

      bcdTov        = xtc.p8TovBarcode;
      if( !xtc.p9CodeNG.isEmpty() )
      { try
        { codeNGTov   = Integer.valueOf( xtc.p9CodeNG );
        } catch( Exception e )
        { LOG.error(noteMarker, exceptionStacktraceToString( e ) );
          codeNGTov = 0;
        }
      }
      if( !xtc.p10RealPriceS.isEmpty() )
      { try
        { realPriceSTov = Double.valueOf(makeDelimiterTochka(xtc.p10RealPriceS));
        } catch( Exception e )
        { LOG.error(noteMarker, exceptionStacktraceToString( e ) );
          realPriceSTov = 0;
        }
      }
        // When no real price came in (below 0.001) it is rebuilt from the percent and then the
        // ruble discount: price 200, 10% and 5 rub give 200*0.9-5 = 175.00. The next two lines
        // clamp any result, parsed or rebuilt, so a discount larger than the price yields 0 and a
        // value above the list price is cut down to it.
        if( realPriceSTov < 0.001D )  realPriceSTov = rRoundTo( priceTov * (1-skidkaPrTov/100.0)-skidkaRubTov, 2 );
        if( realPriceSTov < 0.0D )    realPriceSTov = 0;
        if( realPriceSTov > priceTov )realPriceSTov = priceTov;

      // Only the text "1" sets isXY; any other value leaves the flag as it was.
      if( xtc.p21PriznVesTov.equals( "1" ) )
          isXY = true;//весовой
      if( !xtc.p24SumOfTaxValue.isEmpty() )
      { try
        { sumNdsCurPos = Double.valueOf( makeDelimiterTochka( xtc.p24SumOfTaxValue ) );
        } catch( Exception e )
        { LOG.error(noteMarker, exceptionStacktraceToString( e ) );
          sumNdsCurPos = 0.0;
        }
      }
      // Supplier details and the agent tag strings below are copied as given, without checks.
      innPostav1226 = xtc.p25InnPostav1226;
      naimPostav1225= xtc.p26NaimPostav1225;
      telPostav1171 = xtc.p27TelPostav1171;
      if( !xtc.p22PredmRasch.isEmpty() )
      { try
      { predmRasch  = Integer.valueOf( xtc.p22PredmRasch );
      } catch( Exception e )
      { LOG.error(noteMarker, exceptionStacktraceToString( e ) );
          predmRasch = 1;
      }
      }
      if( !xtc.p23SposobRasch.isEmpty() )
      { try
      { sposobRasch = Integer.valueOf( xtc.p23SposobRasch );
      } catch( Exception e )
      { LOG.error(noteMarker, exceptionStacktraceToString( e ) );
          sposobRasch = 4;
      }
      }
      if( !xtc.p28PriznakAgentaPoPredmRasch.isEmpty() )
      { try
      { priznakAgenta = Integer.valueOf( xtc.p28PriznakAgentaPoPredmRasch );
      } catch( Exception e )
      { LOG.error(noteMarker, exceptionStacktraceToString( e ) );
          priznakAgenta = 0;
      }
      }
      ffd_1044_PayingAgentOperation         = xtc.p29_1044_PayingAgentOperation;
      ffd_1073_PayingAgentPhone             = xtc.p30_1073_PayingAgentPhone;
      ffd_1074_ReceivePaymentsOperatorPhone = xtc.p31_1074_ReceivePaymentsOperatorPhone;
      ffd_1075_MoneyTransferOperatorPhone   = xtc.p32_1075_MoneyTransferOperatorPhone;
      ffd_1026_MoneyTransferOperatorName    = xtc.p33_1026_MoneyTransferOperatorName;
      ffd_1005_MoneyTransferOperatorAddress = xtc.p34_1005_MoneyTransferOperatorAddress;
      ffd_1016_MoneyTransferOperatorINN     = xtc.p35_1016_MoneyTransferOperatorINN;
      groupTov                              = xtc.p36_groupTov;
      edIzm                                 = xtc.p37_edIzm;
      // The unit of measure is cut to its first 16 characters.
      if( !edIzm.isEmpty() && edIzm.length() > 16 )
          edIzm = edIzm.substring( 0, 16 );
      markCode                              = xtc.p39_markCode;
  }//getTovarParamsFromXte
//---------------------------------------------------------------------
  public void updateTovarInfoOnMSCoSst1( MSCoSstOstatkiType1Class mscsotc, SelectedInfoClass sic, Map<String,String> cmds )
  {
    pluTov = getIntValueOnStringWithDef( mscsotc.p1Plu, 0, "pluTov" );
    bcdTov = mscsotc.p2Barcode;
    if( mscsotc.p3NameTovar.isEmpty() )
        nameTov = mscsotc.p4NameForCassa;
    else
        nameTov = mscsotc.p3NameTovar;
    if( mscsotc.p4NameForCassa.isEmpty() )
        cassaNameTov = mscsotc.p3NameTovar;
    else
        cassaNameTov = mscsotc.p4NameForCassa;
    priceTov   = getDoubleValueOnStringWithDef( mscsotc.p5PriceSale, 0.0, "updateTovarInfoOnMSCoSst1 priceTov"  );
    // This record type is read with a single price, so priceZakTov copies the sale price.
    priceZakTov= priceTov;
    // With the "RubOkr" command flag the real price is rounded to whole rubles, otherwise to
    // kopecks; the percent discount is then how far it fell below the list price, e.g. 99.60
    // brought down to 99 gives (1 - 99/99.60)*100 = 0.60. The priceTov check avoids dividing by
    // zero and leaves skidkaPrTov unchanged for a zero or negative price.
    realPriceSTov = getRoundedValueRealPriceS( priceTov, getBoolValueOnKeyWithMapCheck( cmds, "RubOkr", false ) );
    if( priceTov > 0 )
        skidkaPrTov= rRoundTo( ( 1.0D - realPriceSTov/priceTov ) * 100.0D, 2 );
    edIzm      = mscsotc.p7EdIzm;
    isXY       = getBoolValueOnStringWithDef( mscsotc.p8IsXy, false );
    // The department parse is given the department selected in sic as its default, and the code
    // parse the "DefCodeNgSaleRubli" command value, whose own lookup defaults to 0.
    otdelTov   = getIntValueOnStringWithDef( mscsotc.p9Otdel, sic.selOtdel, "updateTovarInfoOnMSCoSst1 otdelTov" );
    codeNGTov  = getIntValueOnStringWithDef( mscsotc.p11CodeNgSale, getIntValueOnKeyWithMapCheck( cmds, "DefCodeNgSaleRubli", 0 ), "updateTovarInfoOnMSCoSst1 codeNGTov"  );
    artikulTov = mscsotc.p12Articul;
    groupTov   = mscsotc.p13CodeGroup;
  }//updateTovarInfoOnMSCoSst1
//---------------------------------------------------------------------
  public void updateTovarInfoOnMSCoSst2( MSCoSstOstatkiType2Class mscsotc, SelectedInfoClass sic, Map<String,String> cmds )
  {
    pluTov = getIntValueOnStringWithDef( mscsotc.p1Plu, 0, "pluTov" );
    nameTov= mscsotc.p2NameTovar;
    cassaNameTov = mscsotc.p2NameTovar;
    bcdTov = mscsotc.p3Barcode;
    priceZakTov= getDoubleValueOnStringWithDef( mscsotc.p6PriceZ, 0.0, "updateTovarInfoOnMSCoSst2 priceZakTov" );
    priceTov   = getDoubleValueOnStringWithDef( mscsotc.p7PriceS, 0.0, "updateTovarInfoOnMSCoSst2 priceTov"  );
    realPriceSTov = getRoundedValueRealPriceS( priceTov, getBoolValueOnKeyWithMapCheck( cmds, "RubOkr", false ) );
    if( priceTov > 0 )
        skidkaPrTov= rRoundTo( ( 1.0D - realPriceSTov/priceTov ) * 100.0D, 2 );
    artikulTov = mscsotc.p12Artikul;
    codeNGTov  = getIntValueOnStringWithDef( mscsotc.p16CodeNgSale, getIntValueOnKeyWithMapCheck( cmds, "DefCodeNgSaleRubli", 0 ), "updateTovarInfoOnMSCoSst2 codeNGTov"  );
    otdelTov   = getIntValueOnStringWithDef( mscsotc.p17Otdel, sic.selOtdel, "updateTovarInfoOnMSCoSst1 otdelTov" );
    groupTov   = mscsotc.p20GroupTov;
    isXY       = getBoolValueOnStringWithDef( mscsotc.p22IsXy, false );
    edIzm      = "";
  }//updateTovarInfoOnMSCoSst2
//---------------------------------------------------------------------
    public double getRoundedValueRealPriceS( double value, boolean rubOkr )
    {   //округляем до рублей (RubOkr) или до копеек
        double res = getRoundedValueOnRubOkr( value, rubOkr );
        //если после округления значение стало больше исходного более чем на 0.009, уменьшаем на 1
        double razn = res - value;
        // If rRoundTo rounds to nearest, a two-decimal rounding rises by at most half a kopeck,
        // under the threshold, so the subtraction matters for whole-ruble rounding.
        res = (razn > 0.009D ? res - 1.0D : res);
        return res;
    }//getRoundedValueRealPriceS
//---------------------------------------------------------------------------------------------------------------
    private double getRoundedValueOnRubOkr( double value, boolean rubOkr )
    {
        return (rubOkr ? rRoundTo( value, 0 ) : rRoundTo( value, 2 ));
    }//getRoundedValueOnRubOkr
//---------------------------------------------------------------------
  public void updateTovarParamsFromCsfLine2( CsfType15LineType2 csf_l2, SelectedInfoClass sic, boolean MinusKol )
  {
    otdelTov = getIntValueOnStringWithDef( csf_l2.p5IdPodr, sic.selOtdel, "updateTovarParamsFromCsfLine2 otdelTov" );
    pluTov   = getIntValueOnStringWithDef( csf_l2.p7IdPlu, 0, "updateTovarParamsFromCsfLine2 p7IdPlu" );
    kolvoTov = getDoubleValueOnStringWithDef( csf_l2.p8Kolvo, 0.0, "updateTovarParamsFromCsfLine2 p8Kolvo" );
    if( MinusKol ) kolvoTov *= -1;
    priceTov = getDoubleValueOnStringWithDef( csf_l2.p9PriceSale, 0.0, "updateTovarParamsFromCsfLine2 p9PriceSale" );
    sumTov   = rRoundTo( priceTov * kolvoTov, 2 );
    nameTov  = csf_l2.p12CassaNameTov;
    realPriceSTov = getDoubleValueOnStringWithDef( csf_l2.p21RealPriceS, 0.0, "updateTovarParamsFromCsfLine2 p21RealPriceS" );
    bcdTov   = csf_l2.p22RealBcd;
    groupTov = "";
    edIzm    = "";
    markCode = "";
  }//updateTovarParamsFromCsfLine2

}
